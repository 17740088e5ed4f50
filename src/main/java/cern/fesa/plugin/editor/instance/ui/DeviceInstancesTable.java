/*
 * Shows a set of device instances as side-by-side SWT tables: names in a fixed left column, and
 * main configuration, event mappings, one table per structured field, and plain fields in a
 * horizontally scrolling right area. Row i of every table stands for devices.get(i), and every
 * table ends with one blank trailing row that the editors and menus ignore. Listeners keep
 * vertical scrolling, row selection and table heights in step across allTables. Clicking a cell
 * opens an in-place Text or Combo through a TableEditor that writes back into the device model and
 * sets the editor's dirty flag. Right-click menus offer go-to, duplicate, remove and apply-to-all,
 * and the column layout of every table is taken from the first device.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.instance.EventConfig;
import cern.fesa.model.instance.EventInstance;
import cern.fesa.model.instance.FieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableFieldInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataType;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form showing all the device instances in a table view.
 */
public class DeviceInstancesTable extends ScrolledForm {

	/**
	 * Column indices of deviceMainConfTable; they follow the order in which createForm adds its
	 * columns and insertDeviceInTables fills each row.
	 */
	private final int TIMING_DOMAIN_COLUMN = 0;
	private final int ACCELERATOR_COLUMN = 1;
	private final int ACCELERATOR_ZONE_COLUMN = 2;
	private final int MUX_CRITERION_COLUMN = 3;

	/**
	 * Looked up once, when the class loads, and shared by every instance; it supplies the
	 * accelerator and accelerator-zone choices for the configuration combos.
	 */
	private static DeviceConfigurationManager DEV_CONF_MANAGER = ServiceLocator
			.getService(DeviceConfigurationManager.class);

	private final FormToolkit toolkit;

	/**
	 * Working list of the shown devices; the device at index i is row i in every table, so
	 * duplicate appends here and remove deletes the same index in the list and in the tables.
	 */
	final List<MutableDeviceInstance> devices;

	/**
	 * Choices for the timing-domain combo; stays null with no devices, in which case createForm
	 * installs no editors that read it.
	 */
	private String[] timingDomainValues = null;

	/**
	 * Non-structured fields of the first device, in its order; their names become the columns of
	 * deviceFieldsTable, while each row's values come from that device's own field order.
	 */
	private List<MutableDeviceFieldInstance> fields;
	private List<MutableStructuredDeviceField> structuredFields;
	/**
	 * Column last clicked in the events table and in the fields table, read later by the matching
	 * apply-to-all menu item.
	 */
	private int lastEventSelected = 0;
	private int lastFieldSelected = 0;
	/**
	 * One remembered column per structured-field table, indexed like structuredFields and
	 * structuredFieldTables.
	 */
	private int[] lastStructSelected;

	/**
	 * Event instances of the first device's class instance; the mouse handler and the apply menu
	 * use a column index of the events table as an index into this list.
	 */
	private final List<MutableEventInstance> events;
	/**
	 * Every table of the form, used wherever an action applies to all tables (heights, scroll,
	 * selection, blank row, removal); as a HashSet it has no defined iteration order.
	 */
	private Set<Table> allTables;

	Table deviceNamesTable;
	private Table deviceEventsTable;
	private Table deviceMainConfTable;
	private List<Table> structuredFieldTables;
	private Table deviceFieldsTable;

	Menu namesMenu;
	private Menu confMenu;
	private Menu eventMenu;
	private Menu fieldMenu;
	private List<Menu> baseMenus;

	final InstanceGraphicalEditor editor;

	/**
	 * Constructor.
	 * 
	 * @param devices
	 *            the device instances that will be displayed in the table
	 * @param parent
	 *            the composite that parents this form
	 * @param toolkit
	 *            form toolkit from parent editor
	 * @param editor
	 *            the parent editor that contains this form
	 */
	public DeviceInstancesTable(Collection<MutableDeviceInstance> devices, Composite parent, FormToolkit toolkit,
			InstanceGraphicalEditor editor) {
		// The form body must exist before the toolkit styles it and before createForm adds
		// children to it.
		super(parent, SWT.NONE);
		this.toolkit = toolkit;
		// Copied into a new ArrayList, so adding or removing devices here leaves the caller's
		// collection unchanged.
		this.devices = new ArrayList<>(devices);
		this.editor = editor;
		allTables = new HashSet<>();
		fields = new ArrayList<>();
		structuredFields = new ArrayList<>();
		structuredFieldTables = new ArrayList<>();
		baseMenus = new ArrayList<>();

		// Styles the form through the editor's shared helper before any child controls are
		// created.
		InstanceGraphicalEditor.initializeForm(this, toolkit);

		// The first device serves as the template for the whole form: timing domains, event
		// columns and the split between plain and structured fields all come from it.
		if (!devices.isEmpty()) {
			timingDomainValues = DeviceInformationSection.parseTimingDomainValues(editor.getInstanceSchemaLocation(),
					devices.iterator().next());
			events = new ArrayList<>(devices.iterator().next().getFesaClassInstance().getEventInstances());
			// Structured fields get a table each; every other field becomes a column of the fields
			// table.
			devices.iterator().next().getFields().forEach(x -> {
				if (x instanceof MutableStructuredDeviceField) {
					structuredFields.add((MutableStructuredDeviceField) x);
				} else {
					fields.add(x);
				}
			});
			// One slot per structured-field table, each starting at column 0.
			lastStructSelected = new int[structuredFields.size()];
		} else {
			// events is final, so it must be assigned on both branches; with no devices the field
			// lists stay empty and lastStructSelected stays null.
			events = new ArrayList<>();
		}

		// Runs last because building the tables reads the lists filled above.
		createForm();
	}

	/**
	 * Add columns to the table.
	 * 
	 * @param table
	 *            table to add columns to
	 * @param names
	 *            names of the columns
	 */
	private void addTableColumns(Table table, Collection<String> names) {
		// Adds one column per name, in the collection's iteration order.
		for (String name : names) {
			new TableColumn(table, SWT.NONE).setText(name);
		}
	}

	/**
	 * Add the row of items to the table.
	 * 
	 * @param table
	 *            table to add rows to
	 * @param strings
	 *            values of the columns of the new row
	 */
	private void addTableItems(Table table, String[] strings) {
		// setText with an array fills the cells left to right, one string per column.
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(strings);
	}

	/**
	 * Builds the layout, the tables and their columns, installs editors and menus when there are
	 * devices, fills one row per device, appends the blank trailing row and fixes the scroll
	 * sizes.
	 */
	private void createForm() {
		// main title
		String title = Messages.get(Message.DEVICES);
		this.setText(title);
		toolkit.decorateFormHeading(this.getForm());
		// Two grid columns: the fixed names area on the left and the scrolling area on the right.
		this.getBody().setLayout(new GridLayout(2, false));
		this.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite fixedComp = toolkit.createComposite(this.getBody());
		fixedComp.setLayout(new GridLayout());
		fixedComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		// Only a horizontal scrollbar here; vertical scrolling is done inside the tables, driven
		// by the names table.
		ScrolledComposite rightScroll = new ScrolledComposite(this.getBody(), SWT.H_SCROLL);
		rightScroll.setExpandHorizontal(true);
		rightScroll.setExpandVertical(true);
		rightScroll.setAlwaysShowScrollBars(true);
		rightScroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite rightComp = toolkit.createComposite(rightScroll);
		rightScroll.setContent(rightComp);
		// 3 + n grid columns hold configuration, events, the n structured tables and fields; all
		// sections are created before the tables, so each section sits directly above its table.
		rightComp.setLayout(new GridLayout(3 + structuredFields.size(), false));
		rightComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Section sName = toolkit.createSection(fixedComp, Section.TITLE_BAR);
		sName.setText("Name");
		sName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Only the names table gets a vertical scrollbar; the right-hand tables use NO_SCROLL and
		// follow it through setTopIndex.
		deviceNamesTable = toolkit.createTable(fixedComp, SWT.BORDER | SWT.V_SCROLL);
		deviceNamesTable.setHeaderVisible(true);
		deviceNamesTable.setLinesVisible(true);
		deviceNamesTable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		allTables.add(deviceNamesTable);

		Section sConf = toolkit.createSection(rightComp, Section.TITLE_BAR);
		sConf.setText(Messages.get(Message.CONFIGURATION));
		sConf.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Section sEventConf = toolkit.createSection(rightComp, Section.TITLE_BAR);
		sEventConf.setText(Messages.get(Message.EVENT_MAPPINGS));
		sEventConf.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Sections are created in the order of structuredFields so they line up with the tables
		// created below.
		for (MutableStructuredDeviceField struct : structuredFields) {
			Section sBase = toolkit.createSection(rightComp, Section.TITLE_BAR);
			sBase.setText(struct.getName());
			sBase.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}

		Section sFields = toolkit.createSection(rightComp, Section.TITLE_BAR);
		sFields.setText(Messages.get(Message.FIELDS));
		sFields.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		deviceMainConfTable = toolkit.createTable(rightComp, SWT.BORDER | SWT.NO_SCROLL);
		deviceMainConfTable.setHeaderVisible(true);
		deviceMainConfTable.setLinesVisible(true);
		deviceMainConfTable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		allTables.add(deviceMainConfTable);

		deviceEventsTable = toolkit.createTable(rightComp, SWT.BORDER | SWT.NO_SCROLL);
		deviceEventsTable.setHeaderVisible(true);
		deviceEventsTable.setLinesVisible(true);
		deviceEventsTable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		allTables.add(deviceEventsTable);

		for (MutableStructuredDeviceField struct : structuredFields) {
			Table structTable = toolkit.createTable(rightComp, SWT.BORDER | SWT.NO_SCROLL);
			structTable.setHeaderVisible(true);
			structTable.setLinesVisible(true);
			structTable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// Attribute columns come from the first device's structured field;
			// insertDeviceInTables fills them by position from each device's own attribute list.
			for (String attr : struct.getAttributes()) {
				new TableColumn(structTable, SWT.NONE).setText(attr);
			}

			// structuredFieldTables keeps the same index as structuredFields, which the editors
			// and menus rely on.
			structuredFieldTables.add(structTable);
			allTables.add(structTable);
		}

		deviceFieldsTable = toolkit.createTable(rightComp, SWT.BORDER | SWT.NO_SCROLL);
		deviceFieldsTable.setHeaderVisible(true);
		deviceFieldsTable.setLinesVisible(true);
		deviceFieldsTable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		allTables.add(deviceFieldsTable);

		// Registered after every table is in allTables, because the listeners loop over that set.
		addListeners(rightScroll, sName);

		// add columns to the tables
		new TableColumn(deviceNamesTable, SWT.NONE).setText(Messages.get(Message.NAME));

		new TableColumn(deviceMainConfTable, SWT.NONE).setText(Messages.get(Message.TIMING_DOMAIN));
		new TableColumn(deviceMainConfTable, SWT.NONE).setText(Messages.get(Message.ACCELERATOR));
		new TableColumn(deviceMainConfTable, SWT.NONE).setText(Messages.get(Message.ACCELERATOR_ZONE));
		new TableColumn(deviceMainConfTable, SWT.NONE).setText(Messages.get(Message.MAIN_MUX_CRITERION));

		// Editors and menus are installed only when there is a first device to take events and
		// fields from; with no devices the form shows empty tables.
		if (devices.size() != 0) {
			MutableDeviceInstance device = devices.iterator().next();
			// Event column headers are the names of the first device's event-mapping keys.
			addTableColumns(deviceEventsTable, device.getEventMappings().keySet().stream().map(EventInstance::getName)
					.collect(Collectors.toList()));
			// Field column headers follow the order of the fields list built in the constructor.
			addTableColumns(deviceFieldsTable, fields.stream().map(FieldInstance::getName).collect(Collectors.toList()));

			addDeviceNameEditor();
			addDeviceConfigurationEditor();
			addStructuredFieldsEditor();
			addEventConfigurationEditor();
			addFieldEditor();
			// Menus are created after the editors, which is fine because the mouse handlers read
			// the menu fields only when a click happens.
			addContextualMenus();
		}

		// add the values
		for (MutableDeviceInstance device : devices) {
			// Appending devices in list order makes each row index equal the device's index in
			// devices.
			insertDeviceInTables(device);
		}

		// The structured-field tables are handled in the next loop because they live in a list
		// rather than in this array.
		for (Table table : new Table[] { deviceNamesTable, deviceEventsTable, deviceMainConfTable,
				deviceFieldsTable }) {
			for (TableColumn column : table.getColumns()) {
				// Packing after the rows are filled sizes each column to its widest text.
				column.pack();
			}

			// add an empty trailing row
			TableItem item = new TableItem(table, SWT.NONE);
			// The blank last row is what the mouse handlers and apply loops skip with
			// getItemCount() - 1.
			item.setText("");
		}

		for (Table table : structuredFieldTables) {
			for (TableColumn column : table.getColumns()) {
				column.pack();
			}

			// add an empty trailing row
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText("");
		}

		// keep the form size with the size of the contents
		rightScroll.setMinSize(rightComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// force the update of the layout
		getBody().getShell().layout(new Control[] { getBody() }, SWT.DEFER);
	}

	/**
	 * Add a device instance to the table.
	 * 
	 * @param device
	 *            device instance to be added to the table
	 */
	private void insertDeviceInTables(MutableDeviceInstance device) {
		// add the name
		new TableItem(deviceNamesTable, SWT.NONE).setText(device.getName());

		// add the main configuration
		new TableItem(deviceMainConfTable, SWT.NONE)
				.setText(new String[] { device.getTimingDomain().getValue(),
						device.getAccelerator().getValue(),
						device.getAcceleratorZone() != null ? device.getAcceleratorZone().getValue() : "",
						device.getMuxCriterion().getValue() });

		// add the event configuration (values set in combos)
		Map<MutableEventInstance, MutableEventConfig<?>> eventMappings = device.getEventMappings();
		// One cell per entry of events; an event with no mapping shows the event's unused-config
		// name, which the event editor maps back to null when chosen.
		addTableItems(deviceEventsTable, events.stream()
				.map(e -> eventMappings.get(e) == null ? e.getUnusedEventConfigName() : eventMappings.get(e).getName())
				.toArray(String[]::new));

		// add the structured fields
		for (int i = 0; i < structuredFields.size(); i++) {
			// Each device's structured field is found by the first device's field name, and the
			// cast assumes it is structured in every device.
			MutableStructuredDeviceField field = (MutableStructuredDeviceField) device
					.getField(structuredFields.get(i).getName());
			Table t = structuredFieldTables.get(i);
			TableItem ti = new TableItem(t, SWT.NONE);
			// Copied into a list for index access; cell j gets attribute j, so the column headers
			// only match when every device lists its attributes in the first device's order.
			List<String> attributes = new ArrayList<>(field.getAttributes());

			for (int j = 0; j < attributes.size(); j++) {
				ti.setText(j, field.getValue(attributes.get(j)));
			}
		}

		// add the fields (values set in text fields)
		addTableItems(deviceFieldsTable, device.getFields().stream()
				.filter(x -> !(x instanceof MutableStructuredDeviceField)).map(FieldInstance::getValueAsString)
				.toArray(String[]::new));
	}

	/**
	 * Sizes the body, the scroll area and every table to the form's height, and ties the vertical
	 * scroll position and the row selection of all tables together.
	 */
	private void addListeners(ScrolledComposite rightScroll, Section sName) {
		// Kept in a local so the anonymous Listener can reach the form; inside it, this would be
		// the Listener.
		ScrolledForm form = this;
		// fit the body, the scroll area and the tables to the form's height
		form.getBody().addListener(SWT.Resize, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Height left for the body: client height minus form heading and horizontal
				// scrollbar, e.g. 600 - (50 + 15) = 535 pixels.
				int height = form.getClientArea().height
						- (form.getForm().getHead().getSize().y + rightScroll.getHorizontalBar().getSize().y);
				form.getBody().setSize(form.getBody().getSize().x, height);
				rightScroll.setSize(rightScroll.getSize().x, height);

				// Each table gets the scroll area's client height minus the scrollbar, the section
				// title bar and its spacing, so every table fills the space under its section
				// title.
				for (Table t : allTables) {
					t.setSize(t.getSize().x, rightScroll.getClientArea().height
							- rightScroll.getHorizontalBar().getSize().y - sName.getSize().y - sName.clientVerticalSpacing);
				}
			}
		});

		// Puts the same height back whenever a table is resized, so a later layout pass cannot
		// change a table's height.
		for (Table t : allTables) {
			t.addListener(SWT.Resize, e -> t.setSize(t.getSize().x,
					rightScroll.getClientArea().height - rightScroll.getHorizontalBar().getSize().y - sName.getSize().y
							- sName.clientVerticalSpacing));
		}

		// add the vertical scroll listener to propagate to the other tables
		deviceNamesTable.getVerticalBar().addListener(SWT.Selection, event -> {
			int topIndex = deviceNamesTable.getTopIndex();

			for (Table t : allTables) {
				t.setTopIndex(topIndex);
			}
		});

		// add the selection listener to propagate to the other tables
		for (Table t : allTables) {
			// Selecting rows in any table selects the same indices everywhere, which lets the
			// menus read getSelection()[0] from whichever table was clicked.
			t.addListener(SWT.Selection, e -> {
				for (Table t2 : allTables) {
					// Skipping the source table avoids resetting the selection just made in it.
					if (t != t2) {
						t2.setSelection(t.getSelectionIndices());
					}
				}
			});
		}
	}

	/**
	 * Adds the capability of directly modifying an item on the device's name
	 * table.
	 */
	private void addDeviceNameEditor() {
		// One TableEditor per table, reused for every cell edit in it.
		final TableEditor tableEditor = new TableEditor(deviceNamesTable);
		tableEditor.grabHorizontal = true;

		deviceNamesTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Each click first disposes any editor still open in this table, so at most one
				// editor exists per table.
				Control old = tableEditor.getEditor();
				if (old != null) {
					old.dispose();
				}

				// Identify the selected row
				Point pt = new Point(e.x, e.y);
				TableItem item = deviceNamesTable.getItem(pt);
				if (item != null) {
					// A click on the blank trailing row closes the menu and opens nothing.
					if (deviceNamesTable.indexOf(item) == deviceNamesTable.getItemCount() - 1) {
						namesMenu.setVisible(false);
						return;
					}

					// Button 3 is the right button: it shows the menu and opens no editor.
					if (e.button == 3) {
						namesMenu.setVisible(true);
						return;
					}

					namesMenu.setVisible(false);

					// A Text overlays cell 0 with the current name fully selected, so typing
					// replaces it.
					final Text text = new Text(deviceNamesTable, SWT.NONE);
					text.setText(item.getText(0));
					tableEditor.minimumWidth = deviceNamesTable.getColumn(0).getWidth();
					text.setFocus();
					text.selectAll();
					tableEditor.setEditor(text, item, 0);

					text.addFocusListener(new FocusListener() {
						@Override
						public void focusLost(FocusEvent e) {
							// Commits only when the text changed: updates the cell, renames the
							// device at this row index and marks the editor dirty; the Text is
							// disposed either way.
							if (!item.getText(0).equals(text.getText())) {
								item.setText(0, text.getText());
								MutableDeviceInstance d = devices.get(deviceNamesTable.indexOf(item));
								d.setName(text.getText());
								editor.setDirtyFlag();
							}
							text.dispose();
						}

						@Override
						public void focusGained(FocusEvent e) {
						}
					});

					// Enter commits exactly like losing focus.
					text.addListener(SWT.Traverse, evt -> {
						if (evt.detail == SWT.TRAVERSE_RETURN) {
							if (!item.getText(0).equals(text.getText())) {
								item.setText(0, text.getText());
								MutableDeviceInstance d = devices.get(deviceNamesTable.indexOf(item));
								d.setName(text.getText());
								editor.setDirtyFlag();
							}
							text.dispose();
						}
					});

					// Escape disposes the Text, so nothing is written unless focus loss fires
					// first.
					addEscapeKey(text);
				}
			}
		});
	}

	/**
	 * Adds the capability of directly modifying an item on the device's main
	 * configuration table.
	 */
	private void addDeviceConfigurationEditor() {
		// Edits the four configuration cells through read-only combos; changing a higher level
		// resets the levels that depend on it.
		final TableEditor tableEditor = new TableEditor(deviceMainConfTable);
		tableEditor.horizontalAlignment = SWT.LEFT;
		tableEditor.grabHorizontal = true;

		deviceMainConfTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				Control old = tableEditor.getEditor();
				if (old != null) {
					old.dispose();
				}
				// Identify the selected row
				Point pt = new Point(e.x, e.y);
				TableItem item = deviceMainConfTable.getItem(pt);
				if (item != null) {
					// Same guard as the names editor: the blank row and right clicks never open an
					// editor.
					if (deviceMainConfTable.indexOf(item) == deviceMainConfTable.getItemCount() - 1) {
						confMenu.setVisible(false);
						return;
					}

					if (e.button == 3) {
						confMenu.setVisible(true);
						return;
					}

					confMenu.setVisible(false);

					// Finds the clicked column by hit-testing each cell's bounds; it stays -1 when
					// the point falls outside all cells, and then nothing opens.
					int column = -1;
					int n = deviceMainConfTable.getColumnCount();
					for (int i = 0; i < n; i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							column = i;
							break;
						}
					}

					if (column >= 0) {
						MutableDeviceInstance device = devices.get(deviceMainConfTable.indexOf(item));
						final Combo combo = new Combo(deviceMainConfTable, SWT.READ_ONLY);
						// Cancelling mouse-wheel events stops scrolling over the open combo from
						// changing its value and firing the commit listener.
						combo.addListener(SWT.MouseWheel, new Listener() {
							@Override
							public void handleEvent(final Event event) {

								event.doit = false;
							}
						});
						// Devices without an accelerator zone get no combo for that cell; the
						// combo is already created, so it is disposed here.
						if (column == ACCELERATOR_ZONE_COLUMN) {
							if (device.getAcceleratorZone() == null) {
								// no accelerator zone.
								combo.dispose();
								return;
							}
						}
						if (column == TIMING_DOMAIN_COLUMN) {
							combo.setItems(timingDomainValues);
							combo.setText(device.getTimingDomain().getValue());
						} else if (column == ACCELERATOR_COLUMN) {
							// The timing domain determines the accelerators offered.
							SortedSet<String> accelerators = DEV_CONF_MANAGER.getAccelerators(item.getText(TIMING_DOMAIN_COLUMN));
							combo.setItems(accelerators.toArray(new String[accelerators.size()]));
							combo.setText(device.getAccelerator().getValue());

						} else if (column == ACCELERATOR_ZONE_COLUMN) {
							// The accelerator determines the zones offered.
							SortedSet<String> aZones = DEV_CONF_MANAGER.getAcceleratorZones(item.getText(ACCELERATOR_COLUMN));
							combo.setItems(aZones.toArray(new String[aZones.size()]));
							combo.setText(device.getAcceleratorZone().getValue());
						} else if (column == MUX_CRITERION_COLUMN) {
							combo.setItems(DeviceInformationSection.MUX_CRITERION_VALUES);
							combo.setText(device.getMuxCriterion().getValue());
						}

						// The editor is at least as wide as the combo's preferred size, and the
						// column is repacked around it.
						tableEditor.minimumWidth = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
						deviceMainConfTable.getColumn(column).pack();

						tableEditor.setEditor(combo, item, column);
						combo.setFocus();

						// Effectively-final copy of column for the listeners below.
						int col = column;
						addEscapeKey(combo);

						// A timing-domain change cascades: the accelerator becomes the first
						// accelerator of the new domain, and, when the device has a zone, the zone
						// becomes the first zone of that accelerator; cells and model are both
						// updated.
						if (column == TIMING_DOMAIN_COLUMN) {
							combo.addSelectionListener(new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent e) {
									if (!item.getText(col).equals(combo.getText())) {
										item.setText(col, combo.getText());
										device.getTimingDomain().setValue(combo.getText());
										String fAccelerator = DEV_CONF_MANAGER.getAccelerators(combo.getText())
												.first();
										device.getAccelerator().setValue(fAccelerator);

										item.setText(ACCELERATOR_COLUMN, fAccelerator);

										if (device.getAcceleratorZone() != null) {
											String fAcceleratorZone = DEV_CONF_MANAGER
													.getAcceleratorZones(fAccelerator).first();
											device.getAcceleratorZone().setValue(fAcceleratorZone);

											item.setText(ACCELERATOR_ZONE_COLUMN, fAcceleratorZone);
										}

										editor.setDirtyFlag();
									}
									// The combo is disposed after any selection, whether or not
									// the value changed.
									combo.dispose();
								}
							});
						} else if (column == ACCELERATOR_COLUMN) {
							// An accelerator change resets only the zone, to the first zone of the
							// new accelerator, when the device has one.
							combo.addSelectionListener(new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent e) {
									if (!item.getText(col).equals(combo.getText())) {
										item.setText(col, combo.getText());
										device.getAccelerator().setValue(combo.getText());
										if (device.getAcceleratorZone() != null) {
											String fAcceleratorZone = DEV_CONF_MANAGER
													.getAcceleratorZones(combo.getText()).first();
											device.getAcceleratorZone().setValue(fAcceleratorZone);
											item.setText(ACCELERATOR_ZONE_COLUMN, fAcceleratorZone);
										}
										editor.setDirtyFlag();
									}
									combo.dispose();
								}
							});
						} else if (column == ACCELERATOR_ZONE_COLUMN) {
							// Zone and mux-criterion changes write only their own value; nothing
							// depends on them.
							combo.addSelectionListener(new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent e) {
									if (!item.getText(col).equals(combo.getText())) {
										item.setText(col, combo.getText());
										device.getAcceleratorZone().setValue(combo.getText());
										editor.setDirtyFlag();
									}
									combo.dispose();
								}
							});
						} else if (column == MUX_CRITERION_COLUMN) { // Mux Criterion
							combo.addSelectionListener(new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent e) {
									if (!item.getText(col).equals(combo.getText())) {
										item.setText(col, combo.getText());
										device.getMuxCriterion().setValue(combo.getText());
										editor.setDirtyFlag();
									}
									combo.dispose();
								}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * Adds the capability of directly modifying an item on the device's
	 * structured fields tables.
	 */
	private void addStructuredFieldsEditor() {
		// Installs one TableEditor and mouse handler per structured-field table.
		for (int tableIndex = 0; tableIndex < structuredFieldTables.size(); tableIndex++) {
			// z picks the table, its popup menu, its structured field and its lastStructSelected
			// slot inside the listeners.
			final int z = tableIndex;
			Table t = structuredFieldTables.get(tableIndex);
			final TableEditor tableEditor = new TableEditor(t);
			tableEditor.grabHorizontal = true;

			t.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					Control old = tableEditor.getEditor();
					if (old != null) {
						old.dispose();
					}

					// Identify the selected row
					Point pt = new Point(e.x, e.y);
					TableItem item = t.getItem(pt);
					if (item != null) {
						int column = -1;
						int n = t.getColumnCount();
						for (int i = 0; i < n; i++) {
							Rectangle rect = item.getBounds(i);
							if (rect.contains(pt)) {
								column = i;
								break;
							}
						}

						if (column >= 0) {
							// The column is recorded before the blank-row and right-click checks,
							// so a right click also sets the column the apply-to-all item will
							// copy.
							lastStructSelected[z] = column;

							if (t.indexOf(item) == t.getItemCount() - 1) {
								baseMenus.get(z).setVisible(false);
								return;
							}

							if (e.button == 3) {
								baseMenus.get(z).setVisible(true);
								return;
							}

							baseMenus.get(z).setVisible(false);

							// The column header is the attribute name written through
							// setAttribute.
							final String attrName = t.getColumn(column).getText();
							final Text text = new Text(t, SWT.NONE);
							text.setText(item.getText(column));
							text.setSize(t.getColumn(column).getWidth(), SWT.DEFAULT);
							tableEditor.minimumWidth = t.getColumn(column).getWidth();
							text.setFocus();
							text.selectAll();
							tableEditor.setEditor(text, item, column);

							int col = column;
							text.addFocusListener(new FocusListener() {
								@Override
								public void focusLost(FocusEvent e) {
									// On change, the cell and the attribute of this row's device
									// are updated and the editor is marked dirty.
									if (!item.getText(col).equals(text.getText())) {
										item.setText(col, text.getText());
										MutableDeviceInstance d = devices.get(t.indexOf(item));
										MutableStructuredDeviceField field = (MutableStructuredDeviceField) d
												.getField(structuredFields.get(z).getName());
										field.setAttribute(attrName, text.getText());
										editor.setDirtyFlag();
									}
									text.dispose();
								}

								@Override
								public void focusGained(FocusEvent e) {
								}
							});

							// Enter commits the same way as losing focus.
							text.addListener(SWT.Traverse, evt -> {
								if (evt.detail == SWT.TRAVERSE_RETURN) {
									if (!item.getText(col).equals(text.getText())) {
										item.setText(col, text.getText());
										MutableDeviceInstance d = devices.get(t.indexOf(item));
										MutableStructuredDeviceField field = (MutableStructuredDeviceField) d
												.getField(structuredFields.get(z).getName());
										field.setAttribute(attrName, text.getText());
										editor.setDirtyFlag();
									}
									text.dispose();
								}
							});

							addEscapeKey(text);
						}
					}
				}
			});
		}
	}

	/**
	 * Adds the capability of directly modifying an item on the device's event
	 * configuration table.
	 */
	private void addEventConfigurationEditor() {
		// Edits event mappings through a read-only combo listing "unused" plus every config of the
		// column's event.
		final TableEditor tableEditor = new TableEditor(deviceEventsTable);
		tableEditor.horizontalAlignment = SWT.LEFT;
		tableEditor.grabHorizontal = true;

		deviceEventsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				Control old = tableEditor.getEditor();
				if (old != null) {
					old.dispose();
				}

				// Identify the selected row
				Point pt = new Point(e.x, e.y);
				TableItem item = deviceEventsTable.getItem(pt);
				if (item != null) {
					int column = -1;
					int n = deviceEventsTable.getColumnCount();
					for (int i = 0; i < n; i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							column = i;
							break;
						}
					}

					if (column >= 0) {
						// Recorded before the checks below, so a right click also chooses the
						// column for the apply-event menu item.
						lastEventSelected = column;
						if (deviceEventsTable.indexOf(item) == deviceEventsTable.getItemCount() - 1) {
							eventMenu.setVisible(false);
							return;
						}

						if (e.button == 3) {
							eventMenu.setVisible(true);
							return;
						}

						eventMenu.setVisible(false);

						// The column index selects the event from the events list.
						final MutableEventInstance event = events.get(column);
						final Combo combo = new Combo(deviceEventsTable, SWT.READ_ONLY);
						combo.addListener(SWT.MouseWheel, new Listener() {
							@Override
							public void handleEvent(final Event e) {
								e.doit = false;
							}
						});
						// The unused-config name comes first, then each config name of the event.
						combo.add(event.getUnusedEventConfigName());
						for (String configName : event.getEventConfigs().stream().map(EventConfig::getName)
								.toArray(String[]::new)) {
							combo.add(configName);
						}

						// Preselects what the cell shows now.
						combo.setText(item.getText(column));
						combo.setSize(combo.computeSize(deviceEventsTable.getColumn(column).getWidth(), SWT.DEFAULT));
						tableEditor.minimumWidth = combo.getSize().x;
						combo.setFocus();
						tableEditor.setEditor(combo, item, column);

						final int col = column;

						combo.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (!item.getText(col).equals(combo.getText())) {
									item.setText(col, combo.getText());
									MutableDeviceInstance d = devices.get(deviceEventsTable.indexOf(item));

									// Choosing the unused name stores a null mapping; any other
									// name is resolved back to the event's config of that name.
									if (combo.getText().equals(event.getUnusedEventConfigName())) {
										d.setEventMapping(event, null);
									} else {
										d.setEventMapping(event, event.getEventConfig(combo.getText()));
									}

									editor.setDirtyFlag();
								}
								combo.dispose();
							}
						});
						addEscapeKey(combo);
					}
				}
			}
		});
	}

	/**
	 * Adds the capability of directly modifying an item on the device's field
	 * table.
	 */
	private void addFieldEditor() {
		// Edits plain field values through a Text overlaid on the cell.
		final TableEditor tableEditor = new TableEditor(deviceFieldsTable);
		tableEditor.grabHorizontal = true;

		deviceFieldsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				Control old = tableEditor.getEditor();
				if (old != null) {
					old.dispose();
				}

				// Identify the selected row
				Point pt = new Point(e.x, e.y);
				TableItem item = deviceFieldsTable.getItem(pt);
				if (item != null) {
					int column = -1;
					int n = deviceFieldsTable.getColumnCount();
					for (int i = 0; i < n; i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							column = i;
							break;
						}
					}

					if (column >= 0) {
						// Recorded before the checks below, so a right click also chooses the
						// column for the apply-value menu item.
						lastFieldSelected = column;
						if (deviceFieldsTable.indexOf(item) == deviceFieldsTable.getItemCount() - 1) {
							fieldMenu.setVisible(false);
							return;
						}

						if (e.button == 3) {
							fieldMenu.setVisible(true);
							return;
						}

						fieldMenu.setVisible(false);

						// The column header is the field name used for the lookup on commit.
						final String fieldName = deviceFieldsTable.getColumn(column).getText();
						final Text text = new Text(deviceFieldsTable, SWT.NONE);
						text.setText(item.getText(column));
						text.setSize(deviceFieldsTable.getColumn(column).getWidth(), SWT.DEFAULT);
						tableEditor.minimumWidth = deviceFieldsTable.getColumn(column).getWidth();
						text.setFocus();
						text.selectAll();
						tableEditor.setEditor(text, item, column);

						final int col = column;
						text.addFocusListener(new FocusListener() {
							@Override
							public void focusLost(FocusEvent e) {
								if (!item.getText(col).equals(text.getText())) {
									item.setText(col, text.getText());
									MutableDeviceInstance d = devices.get(deviceFieldsTable.indexOf(item));

									MutableFieldInstance field = d.getField(fieldName);
									// An empty text is stored as a null value rather than an empty
									// string.
									if (text.getText().equals("")) {
										field.setValue(null);
									} else {
										field.setValue(text.getText());
									}

									editor.setDirtyFlag();
								}
								text.dispose();
							}

							@Override
							public void focusGained(FocusEvent e) {
							}
						});

						// Enter commits the same way as losing focus.
						text.addListener(SWT.Traverse, evt -> {
							if (evt.detail == SWT.TRAVERSE_RETURN) {
								if (!item.getText(col).equals(text.getText())) {
									item.setText(col, text.getText());
									MutableDeviceInstance d = devices.get(deviceFieldsTable.indexOf(item));

									MutableFieldInstance field = d.getField(fieldName);
									if (text.getText().equals("")) {
										field.setValue(null);
									} else {
										field.setValue(text.getText());
									}

									editor.setDirtyFlag();
								}
								text.dispose();
							}
						});

						addEscapeKey(text);
					}
				}
			}
		});
	}

	/**
	 * Add the contextual menu.
	 */
	private void addContextualMenus() {
		// the names' popup menu
		namesMenu = new Menu(deviceNamesTable);
		// Each menu lists Go to device, then the table's apply-to-all item when it has one, then
		// Duplicate and Remove.
		deviceNamesTable.setMenu(namesMenu);
		createGoToDeviceMenuItem(namesMenu, deviceNamesTable);
		createDuplicateDeviceMenuItem(namesMenu, deviceNamesTable);
		createRemoveDeviceMenuItem(namesMenu, deviceNamesTable);

		// the configuration's popup menu
		confMenu = new Menu(deviceMainConfTable);
		deviceMainConfTable.setMenu(confMenu);
		createGoToDeviceMenuItem(confMenu, deviceMainConfTable);

		MenuItem mApplyConf = new MenuItem(confMenu, SWT.NONE);
		mApplyConf.setText(Messages.get(Message.APPLY_CONFIGURATION_ALL_DEVICES));
		mApplyConf.addListener(SWT.Selection, e -> {
			// get the selected row and values
			TableItem item = deviceMainConfTable.getSelection()[0];
			String timing = item.getText(TIMING_DOMAIN_COLUMN);
			String accelerator = item.getText(ACCELERATOR_COLUMN);
			// null when the selected device has no zone: the others' zones stay as they are
			String acceleratorZone = devices.get(deviceMainConfTable.indexOf(item)).getAcceleratorZone() != null
					? item.getText(ACCELERATOR_ZONE_COLUMN) : null;
			String muxCriterion = item.getText(MUX_CRITERION_COLUMN);

			for (MutableDeviceInstance dev : devices) {
				// Only devices that differ are written, so the dirty flag is set only when
				// something changes. The zone is compared and written only when both the selected
				// device and this one have one.
				if (!dev.getTimingDomain().getValue().equals(timing)
						|| !dev.getAccelerator().getValue().equals(accelerator)
						|| !dev.getMuxCriterion().getValue().equals(muxCriterion) || (acceleratorZone != null && dev.getAcceleratorZone() != null
								&& !dev.getAcceleratorZone().getValue().equals(acceleratorZone))) {
					dev.getTimingDomain().setValue(timing);
					dev.getAccelerator().setValue(accelerator);
					if (acceleratorZone != null && dev.getAcceleratorZone() != null) {
						dev.getAcceleratorZone().setValue(acceleratorZone);
					}

					dev.getMuxCriterion().setValue(muxCriterion);

					editor.setDirtyFlag();
				}
			}

			// update the table
			for (int i = 0; i < deviceMainConfTable.getItemCount() - 1; i++) {
				TableItem ti = deviceMainConfTable.getItem(i);
				ti.setText(TIMING_DOMAIN_COLUMN, timing);
				ti.setText(ACCELERATOR_COLUMN, accelerator);
				if (acceleratorZone != null) {
					ti.setText(ACCELERATOR_ZONE_COLUMN, devices.get(i).getAcceleratorZone() != null ? acceleratorZone : "");
				}
				ti.setText(MUX_CRITERION_COLUMN, muxCriterion);
			}
		});

		createDuplicateDeviceMenuItem(confMenu, deviceMainConfTable);
		createRemoveDeviceMenuItem(confMenu, deviceMainConfTable);

		// the structured fields' popup menus
		for (int x = 0; x < structuredFieldTables.size(); x++) {
			final int z = x;
			Table t = structuredFieldTables.get(x);
			// Unlike the other menus it is not attached with setMenu; it appears only when the
			// table's mouse handler calls setVisible(true).
			Menu baseMenu = new Menu(t);
			baseMenus.add(baseMenu);
			createGoToDeviceMenuItem(baseMenu, t);

			MenuItem mApplyBase = new MenuItem(baseMenu, SWT.NONE);
			mApplyBase.setText(Messages.get(Message.APPLY_VALUE_ALL_DEVICES));
			mApplyBase.addListener(SWT.Selection, e -> {
				// Copies the first selected row's value from the last clicked column to that
				// attribute in every row and every device.
				String value = t.getSelection()[0].getText(lastStructSelected[z]);
				String attrName = t.getColumn(lastStructSelected[z]).getText();

				// update all rows except the empty one
				for (int i = 0; i < t.getItemCount() - 1; i++) {
					TableItem ti = t.getItem(i);
					ti.setText(lastStructSelected[z], value);
				}

				for (MutableDeviceInstance dev : devices) {
					MutableStructuredDeviceField field = (MutableStructuredDeviceField) dev
							.getField(structuredFields.get(z).getName());
					// Only devices whose attribute differs are written, so the dirty flag is set
					// only when something changes.
					if (!field.getValue(attrName).equals(value)) {
						field.setAttribute(attrName, value);
						editor.setDirtyFlag();
					}
				}
			});

			createDuplicateDeviceMenuItem(baseMenu, t);
			createRemoveDeviceMenuItem(baseMenu, t);
		}

		// the events' popup menu
		eventMenu = new Menu(deviceEventsTable);
		deviceEventsTable.setMenu(eventMenu);
		createGoToDeviceMenuItem(eventMenu, deviceEventsTable);

		MenuItem mApplyEvent = new MenuItem(eventMenu, SWT.NONE);
		mApplyEvent.setText(Messages.get(Message.APPLY_EVENT_MAPPING_ALL_DEVICES));
		mApplyEvent.addListener(SWT.Selection, e -> {

			// The selected device's mapping for the last clicked event column is copied to every
			// device, including a null (unused) mapping.
			TableItem item = deviceEventsTable.getSelection()[0];
			int deviceIndex = deviceEventsTable.indexOf(item);
			MutableDeviceInstance device = devices.get(deviceIndex);
			MutableEventInstance event = events.get(lastEventSelected);
			MutableEventConfig<?> eventConf = device.getEventMappings().get(event);
			for (MutableDeviceInstance dev : devices) {
				// Compared by reference, so a device is written only when it points at a different
				// config object.
				if (dev.getEventMappings().get(event) != eventConf) {
					dev.getEventMappings().put(event, eventConf);
					editor.setDirtyFlag();
				}
			}

			// Each row except the blank one gets the selected cell's text in that column.
			for (int i = 0; i < deviceEventsTable.getItemCount() - 1; i++) {
				TableItem ti = deviceEventsTable.getItem(i);
				ti.setText(lastEventSelected, item.getText(lastEventSelected));
			}
		});

		createDuplicateDeviceMenuItem(eventMenu, deviceEventsTable);
		createRemoveDeviceMenuItem(eventMenu, deviceEventsTable);

		// the fields' popup menu
		fieldMenu = new Menu(deviceFieldsTable);
		deviceFieldsTable.setMenu(fieldMenu);
		createGoToDeviceMenuItem(fieldMenu, deviceFieldsTable);

		MenuItem mApplyField = new MenuItem(fieldMenu, SWT.NONE);
		mApplyField.setText(Messages.get(Message.APPLY_VALUE_ALL_DEVICES));
		mApplyField.addListener(SWT.Selection, e -> {
			// The value is taken before the empty-to-null conversion below, so the cells show an
			// empty string while the model receives null.
			String value = deviceFieldsTable.getSelection()[0].getText(lastFieldSelected);
			String fieldName = deviceFieldsTable.getColumn(lastFieldSelected).getText();

			// update all rows except the empty one
			for (int i = 0; i < deviceFieldsTable.getItemCount() - 1; i++) {
				TableItem ti = deviceFieldsTable.getItem(i);
				ti.setText(lastFieldSelected, value);
			}

			if (value.equals("")) {
				value = null;
			}

			for (MutableDeviceInstance dev : devices) {
				// Objects.equals also covers null on either side, so a device whose value is
				// already null is not rewritten.
				if (!Objects.equals(dev.getField(fieldName).getValueAsString(), value)) {
					dev.getField(fieldName).setValue(value);
					editor.setDirtyFlag();
				}
			}
		});

		createDuplicateDeviceMenuItem(fieldMenu, deviceFieldsTable);
		createRemoveDeviceMenuItem(fieldMenu, deviceFieldsTable);
	}

	/**
	 * "Go to Device" menu item.
	 * 
	 * @param menu
	 *            menu to add the item to
	 * @param table
	 *            table for which the menu is being created
	 */
	private void createGoToDeviceMenuItem(Menu menu, Table table) {
		// Opens the editor's device page for the selected row's device.
		final MenuItem mDevice = new MenuItem(menu, SWT.NONE);
		mDevice.setText(Messages.get(Message.GO_TO_DEVICE));
		mDevice.addListener(SWT.Selection, e -> {
			TableItem item = table.getSelection()[0];
			int deviceIndex = table.indexOf(item);
			MutableDeviceInstance dev = devices.get(deviceIndex);
			editor.changeTopForm(InstanceEditorTreeDataType.DEVICE, dev);
		});
	}

	/**
	 * "Duplicate Device" menu item.
	 * 
	 * @param menu
	 *            menu to add the item to
	 * @param table
	 *            table for which the menu is being created
	 */
	private void createDuplicateDeviceMenuItem(Menu menu, Table table) {
		// Appends a copy of the selected row's device made by the editor; nothing changes when
		// cloneDevice returns null.
		MenuItem mDuplicate = new MenuItem(menu, SWT.NONE);
		mDuplicate.setText(Messages.get(Message.DUPLICATE_DEVICE_INSTANCE));
		mDuplicate.addListener(SWT.Selection, e -> {
			TableItem item = table.getSelection()[0];
			int deviceIndex = table.indexOf(item);
			MutableDeviceInstance dev = devices.get(deviceIndex);

			MutableDeviceInstance newDev = editor.cloneDevice(dev);
			if (newDev != null) {
				// The blank trailing rows are removed first, so the new device's rows land at
				// index devices.size(), the same index it gets in the list below.
				for (Table t : allTables) {
					t.remove(t.getItemCount() - 1);
				}

				insertDeviceInTables(newDev);
				devices.add(newDev);

				editor.setDirtyFlag();

				// A fresh blank row is appended to every table, keeping it last.
				for (Table t : allTables) {
					TableItem ti = new TableItem(t, SWT.NONE);
					ti.setText("");
				}
			}
		});
	}

	/**
	 * "Remove Device" menu item.
	 * 
	 * @param menu
	 *            menu to add the item to
	 * @param table
	 *            table for which the menu is being created
	 */
	private void createRemoveDeviceMenuItem(Menu menu, Table table) {
		// Removes the selected row's device, but only when the editor's removeDevice returns true.
		MenuItem mRemove = new MenuItem(menu, SWT.NONE);
		mRemove.setText(Messages.get(Message.REMOVE_DEVICE_INSTANCE));
		mRemove.addListener(SWT.Selection, e -> {
			TableItem item = table.getSelection()[0];
			int deviceIndex = table.indexOf(item);
			MutableDeviceInstance dev = devices.get(deviceIndex);

			if (editor.removeDevice(dev)) {
				// The same index is removed from the list and from every table, so rows stay
				// aligned with devices; the blank trailing row is not touched.
				devices.remove(deviceIndex);

				for (Table t : allTables) {
					t.remove(deviceIndex);
				}

				editor.setDirtyFlag();
			}
		});
	}

	/**
	 * Adds a listener that disposes the control when the escape key is
	 * pressed.
	 * 
	 * @param control
	 *            control to add the listener to
	 */
	final void addEscapeKey(final Control control) {
		// Escape disposes the control without writing its content, so a pending edit is dropped
		// unless a commit listener already ran.
		control.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ESC) {
					control.dispose();
				}
			}
		});
	}
}
