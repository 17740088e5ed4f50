/*
 * Drives the device instances table of InstanceGraphicalEditor through SWT events and checks both
 * the table cells and the device model behind them. Before each test, three schema files in a
 * temporary directory form an include chain (fec1.instance.xsd, DU.xsd, PowerSupply.xsd), and only
 * the last file lists the timing domains. Three devices are then added to the class instance, and
 * open() builds the editor and finds its five tables. Helpers send mouse-down, traverse and
 * selection events straight to widgets, so cell editors and context menus run without real input.
 * Row i of each table is expected to stay aligned with device i of the class instance.
 */
package cern.fesa.plugin.editor.instance.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.model.instance.mutable.impl.FesaClassInstanceImpl;
import cern.fesa.model.instance.mutable.impl.GlobalDeviceInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorImpl;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorZoneImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableEventInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableMuxCriterionImpl;
import cern.fesa.model.instance.mutable.impl.MutableStructuredDeviceFieldImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingDomainImpl;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceInstancesTableTest {

	/**
	 * Wraps schema content in an xsd:schema element; it is filled through String.formatted, so the
	 * inserted content is used as an argument and never parsed as a format.
	 */
	private static final String XSD = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">%s</xsd:schema>";

	/** The class's schema: its events mapping type and the timing domains its devices may have. */
	private static final String POWER_SUPPLY = """
			<xsd:complexType name="PowerSupplyEventsMappingType"/>
			<xsd:complexType name="PowerSupplyDeviceInstanceType"><xsd:sequence>
			  <xsd:element name="timing-domain"><xsd:simpleType><xsd:restriction base="xsd:string">
			    <xsd:enumeration value="SPS"/><xsd:enumeration value="CPS"/><xsd:enumeration value="LHC"/>
			  </xsd:restriction></xsd:simpleType></xsd:element>
			</xsd:sequence></xsd:complexType>""";

	/**
	 * JUnit injects a fresh temporary directory for each test; the schema files live there, and
	 * timingDomainsNeedTheClassSchema rewrites one of them.
	 */
	@TempDir
	Path dir;

	private final FesaClassInstanceImpl classInstance = new FesaClassInstanceImpl("PowerSupply");

	private final MutableEventInstanceImpl acquire = new MutableEventInstanceImpl("acquire");

	private final MutableEventInstanceImpl publish = new MutableEventInstanceImpl("publish");

	private Shell shell;

	private InstanceGraphicalEditor editor;

	/**
	 * The editor's own devicesTable, read directly because the test is in the same package; its
	 * devices list is compared with the class instance's after duplication.
	 */
	private DeviceInstancesTable form;

	/** Name, configuration, event mapping, limits and field tables, in this order. */
	private Table names, conf, events, limits, fields;

	/**
	 * Event configs are added before the devices because device() looks a config up by name to map
	 * acquire. The schema files are written before open() hands the instance schema path to the
	 * editor.
	 */
	@BeforeEach
	void openEditor() throws Exception {
		Files.writeString(dir.resolve("PowerSupply.xsd"), XSD.formatted(POWER_SUPPLY));
		Files.writeString(dir.resolve("DU.xsd"), XSD.formatted("<xsd:include schemaLocation=\"PowerSupply.xsd\"/>"));
		Files.writeString(dir.resolve("fec1.instance.xsd"), XSD.formatted("<xsd:include schemaLocation=\"DU.xsd\"/>"));

		acquire.addEventConfig(new MutableEventConfigImpl<>("fromTiming", "SX.START"));
		acquire.addEventConfig(new MutableEventConfigImpl<>("fromTimer", 100));
		publish.addEventConfig(new MutableEventConfigImpl<>("onChange", "current"));
		classInstance.addEventInstance(acquire);
		classInstance.addEventInstance(publish);
		classInstance.setGlobalDeviceInstance(new GlobalDeviceInstanceImpl("PowerSupply_global", classInstance));
		device("PS1", "LHC", "LHC", "RING1", "USER", "fromTiming", "1.5", "-5", "5");
		device("PS2", "SPS", "SPS", "RING", "NONE", "fromTimer", "2.5", "-6", "6");
		// PS3 gets a null config name, an empty voltage and accelerator PSB under timing domain
		// CPS; the tests expect both of its event cells to read unused.
		device("PS3", "CPS", "PSB", "INJECTION", "USER", null, "", "-7", "7");
		open();
	}

	/**
	 * Also called after a test disposes the shell, to rebuild the editor from devices that were
	 * changed in the meantime.
	 */
	private void open() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1600, 700);
		editor = new InstanceGraphicalEditor(shell, new FormToolkit(shell.getDisplay()), classInstance,
				dir.resolve("fec1.instance.xsd").toString());
		form = editor.devicesTable;
		// The shell is opened and pending events are run before the tables are read, so work
		// queued while the editor was created has already run.
		shell.open();
		flush();
		List<Table> tables = new ArrayList<>();
		// Tables are taken in the order of a depth-first walk of the form's children, and the
		// indexes below assume that order is names, configuration, events, limits, fields.
		collectTables(form, tables);
		names = tables.get(0);
		conf = tables.get(1);
		events = tables.get(2);
		limits = tables.get(3);
		fields = tables.get(4);
	}

	/**
	 * Adds fields in the order current, limits, voltage; limits is structured and has its own
	 * table, so the fields table is expected to show only current and voltage. Devices are added
	 * in call order, which makes dev(i) match row i.
	 */
	private void device(String name, String timing, String accelerator, String zone, String mux, String acquireConf,
			String voltage, String min, String max) {
		MutableDeviceInstance dev = new MutableDeviceInstanceImpl(name, classInstance);
		dev.setTimingDomain(new MutableTimingDomainImpl(timing));
		dev.setAccelerator(new MutableAcceleratorImpl(accelerator));
		dev.setAcceleratorZone(new MutableAcceleratorZoneImpl(zone));
		dev.setMainMuxCriterion(new MutableMuxCriterionImpl(mux));
		dev.setEventMapping(acquire, acquire.getEventConfig(acquireConf));
		dev.addField(new MutableDeviceFieldInstanceImpl("current", "0", FieldCategory.SETTING_FIELD, dev));
		MutableStructuredDeviceField limitsField = new MutableStructuredDeviceFieldImpl("limits",
				FieldCategory.CONFIGURATION_FIELD, dev);
		limitsField.setAttribute("min", min);
		limitsField.setAttribute("max", max);
		dev.addField(limitsField);
		dev.addField(new MutableDeviceFieldInstanceImpl("voltage", voltage, FieldCategory.SETTING_FIELD, dev));
		classInstance.addDeviceInstance(dev);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/**
	 * In SWT a Table is itself a Composite, so it is tested first; checked the other way round, a
	 * table would be walked into and never collected.
	 */
	private static void collectTables(Control control, List<Table> tables) {
		if (control instanceof Table table) {
			tables.add(table);
		} else if (control instanceof Composite composite) {
			Arrays.stream(composite.getChildren()).forEach(c -> collectTables(c, tables));
		}
	}

	/**
	 * readAndDispatch returns false once the event queue is empty, so the loop ends after all
	 * pending events and asynchronous runnables have run.
	 */
	private void flush() {
		while (shell.getDisplay().readAndDispatch()) {
			// run pending work
		}
	}

	/** Presses a mouse button in a cell, as the table receives it. */
	private void click(Table table, int row, int column, int button) {
		// Pending events run first, so the cell bounds read next reflect the current rows.
		flush();
		Rectangle cell = table.getItem(row).getBounds(column);
		Event e = new Event();
		// Aims at the centre of the cell: a cell at x 100 with width 60 gives e.x 130. Button 1 is
		// the left button and 3 the right one, which the tests use to pick a column before opening
		// a menu.
		e.x = cell.x + cell.width / 2;
		e.y = cell.y + cell.height / 2;
		e.button = button;
		// notifyListeners calls the table's MouseDown listeners directly, with no OS input
		// involved.
		table.notifyListeners(SWT.MouseDown, e);
	}

	/** The cell editor the last click opened in the table. */
	private static <T extends Control> T cellEditor(Table table, Class<T> type) {
		// Keeps the last child of the wanted type in getChildren order and fails the test if there
		// is none.
		return Arrays.stream(table.getChildren()).filter(type::isInstance).map(type::cast)
				.reduce((first, last) -> last).orElseThrow();
	}

	private void typeAndReturn(Table table, int row, int column, String value) {
		click(table, row, column, 1);
		Text text = cellEditor(table, Text.class);
		text.setText(value);
		Event e = new Event();
		// The Return traversal is what commits the typed text to the cell and to the device.
		e.detail = SWT.TRAVERSE_RETURN;
		text.notifyListeners(SWT.Traverse, e);
	}

	private Combo openCombo(Table table, int row, int column) {
		click(table, row, column, 1);
		return cellEditor(table, Combo.class);
	}

	private static void choose(Combo combo, String value) {
		combo.setText(value);
		// Setting the text alone changes no model; the combo's listeners act on the Selection
		// event.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** Chooses a menu item of the table's contextual menu with the row selected. */
	@SuppressWarnings("unchecked")
	private void menu(Table table, int row, Message text) throws ReflectiveOperationException {
		// The menu acts on the selected row, so the row is selected before the item is fired.
		table.setSelection(row);
		Menu menu = table.getMenu();
		if (table == limits) {
			// a structured field table's menu is shown by its mouse listener, not set on the table
			Field baseMenus = DeviceInstancesTable.class.getDeclaredField("baseMenus");
			baseMenus.setAccessible(true);
			menu = ((List<Menu>) baseMenus.get(form)).get(0);
		}
		// Items are matched by their localized label, and orElseThrow fails the test if the menu
		// has no such item.
		MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(Messages.get(text)))
				.findFirst().orElseThrow();
		item.notifyListeners(SWT.Selection, new Event());
	}

	private static List<String> column(Table table, int column) {
		return Arrays.stream(table.getItems()).map(i -> i.getText(column)).collect(Collectors.toList());
	}

	private static List<String> row(Table table, int row) {
		// Collects cell texts in column order; indexOf gives each column's index for getText.
		return Arrays.stream(table.getColumns()).map(c -> table.getItem(row).getText(table.indexOf(c)))
				.collect(Collectors.toList());
	}

	private MutableDeviceInstance dev(int i) {
		// Index into the class instance's device list, which the tests expect to match the table
		// row index.
		return classInstance.getDeviceInstances().get(i);
	}

	private String limit(int i, String attribute) {
		return ((MutableStructuredDeviceField) dev(i).getField("limits")).getValue(attribute);
	}

	@Test
	void everyTableShowsOneRowPerDeviceAndAnEmptyRow() {
		// Each table has four rows: three devices plus one trailing empty row. row(conf, 1) is
		// SPS, SPS, RING, NONE, so subList(1, 4) checks the accelerator, zone and mux. PS3 was
		// given no acquire config, so both of its event cells read unused.
		assertEquals(List.of("PS1", "PS2", "PS3", ""), column(names, 0));
		assertEquals(List.of(Messages.get(Message.TIMING_DOMAIN), Messages.get(Message.ACCELERATOR),
				Messages.get(Message.ACCELERATOR_ZONE), Messages.get(Message.MAIN_MUX_CRITERION)),
				Arrays.stream(conf.getColumns()).map(c -> c.getText()).collect(Collectors.toList()));
		assertEquals(List.of("SPS", "RING", "NONE"), row(conf, 1).subList(1, 4));
		assertEquals(List.of("acquire", "publish"),
				Arrays.stream(events.getColumns()).map(c -> c.getText()).collect(Collectors.toList()));
		assertEquals(List.of("fromTiming", "unused"), row(events, 0));
		assertEquals(List.of("unused", "unused"), row(events, 2));
		assertEquals(List.of("-6", "6"), row(limits, 1));
		assertEquals(List.of("current", "voltage"),
				Arrays.stream(fields.getColumns()).map(c -> c.getText()).collect(Collectors.toList()));
		assertEquals(List.of("0", "2.5"), row(fields, 1));
		for (Table table : List.of(names, conf, events, limits, fields)) {
			assertEquals(4, table.getItemCount());
			assertEquals("", table.getItem(3).getText(0));
		}
		assertFalse(editor.isDirty());
	}

	@Test
	void editingACellChangesTheDeviceAndMarksTheEditorDirty() {
		// Typing the value the cell already holds must not mark the editor dirty.
		typeAndReturn(names, 0, 0, "PS1");
		assertFalse(editor.isDirty());

		typeAndReturn(names, 0, 0, "PS10");
		assertEquals("PS10", dev(0).getName());
		assertTrue(editor.isDirty());
		assertEquals("PS10", names.getItem(0).getText());

		// Column 0 of the limits table is min, the first attribute set on the field.
		typeAndReturn(limits, 1, 0, "-9");
		assertEquals("-9", limit(1, "min"));
		// an emptied field cell stores no value
		typeAndReturn(fields, 0, 1, "");
		assertNull(dev(0).getField("voltage").getValueAsString());

		// The mapping combo lists unused first, then acquire's configs in the order they were
		// added; choosing unused stores a null mapping.
		Combo mapping = openCombo(events, 1, 0);
		assertArrayEquals(new String[] { "unused", "fromTiming", "fromTimer" }, mapping.getItems());
		choose(mapping, "unused");
		assertNull(dev(1).getEventMappings().get(acquire));
		// Column 1 is publish, whose only config is onChange.
		choose(openCombo(events, 2, 1), "onChange");
		assertSame(publish.getEventConfig("onChange"), dev(2).getEventMappings().get(publish));
		assertEquals(List.of("unused", "onChange"), row(events, 2));

		Combo mux = openCombo(conf, 1, 3);
		// The mux choices come from DeviceInformationSection.MUX_CRITERION_VALUES, not from the
		// schema.
		assertArrayEquals(DeviceInformationSection.MUX_CRITERION_VALUES, mux.getItems());
		choose(mux, "CYCLE");
		assertEquals("CYCLE", dev(1).getMuxCriterion().getValue());
	}

	@Test
	void aTimingDomainOffersItsAcceleratorsAndResetsAcceleratorAndZone() {
		// Timing domains are offered in the schema's enumeration order. Choosing CPS is expected
		// to set the accelerator to AD, the first one offered for CPS, and the zone to
		// DECELERATOR, while the mux keeps NONE.
		Combo timing = openCombo(conf, 1, 0);
		assertArrayEquals(new String[] { "SPS", "CPS", "LHC" }, timing.getItems());
		choose(timing, "CPS");
		MutableDeviceInstance ps2 = dev(1);
		assertEquals("CPS", ps2.getTimingDomain().getValue());
		assertEquals("AD", ps2.getAccelerator().getValue());
		assertEquals("DECELERATOR", ps2.getAcceleratorZone().getValue());
		assertEquals(List.of("CPS", "AD", "DECELERATOR", "NONE"), row(conf, 1));
		assertTrue(editor.isDirty());

		Combo accelerator = openCombo(conf, 1, 1);
		assertArrayEquals(new String[] { "AD", "CPS", "PSB" }, accelerator.getItems());
		// Changing the accelerator resets only the zone, here to INJECTION, the first zone offered
		// for PSB.
		choose(accelerator, "PSB");
		assertEquals("INJECTION", ps2.getAcceleratorZone().getValue());
		Combo zone = openCombo(conf, 1, 2);
		assertArrayEquals(new String[] { "INJECTION", "RING" }, zone.getItems());
		choose(zone, "RING");
		assertEquals(List.of("CPS", "PSB", "RING", "NONE"), row(conf, 1));
	}

	@Test
	void applyToAllDevicesCopiesTheValueOfTheSelectedRow() throws Exception {
		// Applied from row 1, the configuration menu copies all four values of PS2 to every
		// device.
		menu(conf, 1, Message.APPLY_CONFIGURATION_ALL_DEVICES);
		for (int i = 0; i < 3; i++) {
			assertEquals(List.of("SPS", "SPS", "RING", "NONE"), List.of(dev(i).getTimingDomain().getValue(),
					dev(i).getAccelerator().getValue(), dev(i).getAcceleratorZone().getValue(),
					dev(i).getMuxCriterion().getValue()));
			assertEquals(List.of("SPS", "SPS", "RING", "NONE"), row(conf, i));
		}
		assertTrue(editor.isDirty());

		// a right click chooses the column the menu acts on
		click(events, 1, 0, 3);
		menu(events, 1, Message.APPLY_EVENT_MAPPING_ALL_DEVICES);
		for (int i = 0; i < 3; i++) {
			assertSame(acquire.getEventConfig("fromTimer"), dev(i).getEventMappings().get(acquire));
			// Only the acquire column is copied; no device had a publish mapping, so all of those
			// stay null.
			assertNull(dev(i).getEventMappings().get(publish));
		}
		// The trailing empty row keeps an empty cell.
		assertEquals(List.of("fromTimer", "fromTimer", "fromTimer", ""), column(events, 0));

		click(fields, 1, 1, 3);
		menu(fields, 1, Message.APPLY_VALUE_ALL_DEVICES);
		assertEquals(List.of("2.5", "2.5", "2.5", ""), column(fields, 1));
		for (int i = 0; i < 3; i++) {
			assertEquals("2.5", dev(i).getField("voltage").getValueAsString());
		}

		click(limits, 2, 1, 3);
		menu(limits, 2, Message.APPLY_VALUE_ALL_DEVICES);
		assertEquals(List.of("7", "7", "7", ""), column(limits, 1));
		for (int i = 0; i < 3; i++) {
			assertEquals("7", limit(i, "max"));
			// Copying max leaves each min as it was set: -5, -6 and -7 for devices 0 to 2, that is
			// -5 - i.
			assertEquals(String.valueOf(-5 - i), limit(i, "min"));
		}
	}

	@Test
	void aDeviceWithoutAcceleratorZoneKeepsNone() throws Exception {
		// The editor is rebuilt after the zone is removed, so the tables are built from a device
		// that has no zone.
		shell.dispose();
		dev(2).setAcceleratorZone(null);
		open();

		// a click on its zone cell leaves no editor behind
		click(conf, 2, 2, 1);
		assertFalse(Arrays.stream(conf.getChildren()).anyMatch(Combo.class::isInstance));

		// Applied from row 1, the other values are copied while PS3's zone stays null and its cell
		// stays empty.
		menu(conf, 1, Message.APPLY_CONFIGURATION_ALL_DEVICES);
		assertNull(dev(2).getAcceleratorZone());
		assertEquals(List.of("SPS", "SPS", "", "NONE"), row(conf, 2));
		// applied from its row, the other devices keep their zones
		menu(conf, 2, Message.APPLY_CONFIGURATION_ALL_DEVICES);
		assertEquals("RING", dev(0).getAcceleratorZone().getValue());
		assertEquals(List.of("SPS", "SPS", "RING", "NONE"), row(conf, 0));

		// Duplicating PS3 names the copy PS3_1, and the copy keeps the null zone.
		menu(names, 2, Message.DUPLICATE_DEVICE_INSTANCE);
		assertEquals("PS3_1", dev(3).getName());
		assertNull(dev(3).getAcceleratorZone());

		// an emptied cell holds no value, which the next "apply value" replaces
		typeAndReturn(fields, 0, 1, "");
		click(fields, 1, 1, 3);
		menu(fields, 1, Message.APPLY_VALUE_ALL_DEVICES);
		// All four devices, the duplicate included, receive PS2's voltage.
		for (int i = 0; i < 4; i++) {
			assertEquals("2.5", dev(i).getField("voltage").getValueAsString());
		}
	}

	@Test
	void goToDeviceShowsItsForm() throws Exception {
		// The device form is expected as the top control of the editor's stack, with the localized
		// Device label and the device name as its title.
		menu(events, 1, Message.GO_TO_DEVICE);
		ScrolledForm deviceForm = (ScrolledForm) editor.stack.topControl;
		assertEquals(Messages.get(Message.DEVICE) + " PS2", deviceForm.getText());
		// a second device replaces the first one's form
		menu(names, 2, Message.GO_TO_DEVICE);
		// The earlier form is disposed, not just hidden under the new one.
		assertTrue(deviceForm.isDisposed());
		assertEquals(Messages.get(Message.DEVICE) + " PS3", ((ScrolledForm) editor.stack.topControl).getText());
	}

	@Test
	void duplicateAddsACloneRowInEveryTable() throws Exception {
		// Both duplications copy PS2, one from the fields table and one from the names table; the
		// second copy is named PS2_2 because PS2_1 already exists.
		menu(fields, 1, Message.DUPLICATE_DEVICE_INSTANCE);
		menu(names, 1, Message.DUPLICATE_DEVICE_INSTANCE);
		assertEquals(List.of("PS1", "PS2", "PS3", "PS2_1", "PS2_2"),
				classInstance.getDeviceInstances().stream().map(DeviceInstance::getName).collect(Collectors.toList()));
		// The table's own device list must equal the class instance's list after the change.
		assertEquals(classInstance.getDeviceInstances(), form.devices);
		assertEquals(List.of("PS1", "PS2", "PS3", "PS2_1", "PS2_2", ""), column(names, 0));
		for (Table table : List.of(conf, events, limits, fields)) {
			assertEquals(6, table.getItemCount());
			// Row 4, the second copy, shows the same cells as its source row in every table except
			// the names table.
			assertEquals(row(table, 1), row(table, 4));
		}
		assertTrue(editor.isDirty());

		// the clone is edited on its own row
		typeAndReturn(fields, 4, 1, "9");
		assertEquals("9", dev(4).getField("voltage").getValueAsString());
		// The source keeps 2.5, so the copy does not share the field.
		assertEquals("2.5", dev(1).getField("voltage").getValueAsString());
	}

	@Test
	void removeDeletesTheDeviceAndItsRows() throws Exception {
		// Removal also works from the limits table's menu; here it removes PS2.
		menu(limits, 1, Message.REMOVE_DEVICE_INSTANCE);
		assertEquals(List.of("PS1", "PS3"),
				classInstance.getDeviceInstances().stream().map(DeviceInstance::getName).collect(Collectors.toList()));
		assertEquals(List.of("PS1", "PS3", ""), column(names, 0));
		assertEquals(List.of("LHC", "CPS", ""), column(conf, 0));
		assertEquals(List.of("-5", "-7", ""), column(limits, 0));
		assertEquals(3, events.getItemCount());
		assertEquals(3, fields.getItemCount());
		assertTrue(editor.isDirty());

		// rows stay aligned with the devices left
		typeAndReturn(fields, 1, 1, "4");
		// After the removal, row 1 edits PS3, which is now dev(1).
		assertEquals("4", dev(1).getField("voltage").getValueAsString());
	}

	@Test
	void timingDomainsNeedTheClassSchema() throws Exception {
		// A null schema location gives an empty array.
		assertArrayEquals(new String[0], DeviceInformationSection.parseTimingDomainValues(null, dev(0)));
		// PowerSupply.xsd is rewritten without the device instance type, so no timing domain
		// enumeration is left to find and the same empty array is expected.
		Files.writeString(dir.resolve("PowerSupply.xsd"),
				XSD.formatted("<xsd:complexType name=\"PowerSupplyEventsMappingType\"/>"));
		assertArrayEquals(new String[0],
				DeviceInformationSection.parseTimingDomainValues(editor.getInstanceSchemaLocation(), dev(0)));
	}
}
