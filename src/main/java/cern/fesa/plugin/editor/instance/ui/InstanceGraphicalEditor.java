package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.StructuredDeviceField;
import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.impl.FesaClassInstanceImpl;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataType;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Graphical editor of a class instance: shows the table of its devices, or one device's own form in its
 * place, and keeps the class instance's devices as the table adds and removes them. The host (the IDE
 * workbench, or a plain shell) gives the parent composite and the form toolkit.
 */
public class InstanceGraphicalEditor {

	private final FesaClassInstanceImpl classInstance;

	private final String instanceSchemaLocation;

	private final FormToolkit toolkit;

	private final Composite container;

	/** Shows either the devices table or a device's form. */
	final StackLayout stack = new StackLayout();

	final DeviceInstancesTable devicesTable;

	private boolean dirty;

	/**
	 * Creates the editor showing the table of the class instance's devices.
	 * 
	 * @param parent
	 *            composite given by the host
	 * @param toolkit
	 *            form toolkit given by the host
	 * @param classInstance
	 *            the class instance edited
	 * @param instanceSchemaLocation
	 *            location of the FEC's instance schema (see
	 *            XmlSerializerUtils.getInstantiationSchemaLocation)
	 */
	public InstanceGraphicalEditor(Composite parent, FormToolkit toolkit, FesaClassInstanceImpl classInstance,
			String instanceSchemaLocation) {
		this.classInstance = classInstance;
		this.instanceSchemaLocation = instanceSchemaLocation;
		this.toolkit = toolkit;
		container = toolkit.createComposite(parent);
		container.setLayout(stack);
		devicesTable = new DeviceInstancesTable(classInstance.getDeviceInstances(), container, toolkit, this);
		showTopForm(devicesTable);
	}

	/**
	 * Gives a form the look of the editor's forms.
	 * 
	 * @param form
	 *            the form
	 * @param toolkit
	 *            form toolkit of the editor
	 */
	public static void initializeForm(ScrolledForm form, FormToolkit toolkit) {
		form.setExpandHorizontal(true);
		form.setExpandVertical(true);
		toolkit.adapt(form);
		form.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		form.setFont(JFaceResources.getHeaderFont());
	}

	/**
	 * @return the editor's control, for the host to lay out
	 */
	public Control getControl() {
		return container;
	}

	/**
	 * @return location of the FEC's instance schema
	 */
	public String getInstanceSchemaLocation() {
		return instanceSchemaLocation;
	}

	/**
	 * Marks the class instance as changed and not yet saved.
	 */
	public void setDirtyFlag() {
		dirty = true;
	}

	/**
	 * @return true when the class instance changed since the editor opened
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Shows the form of a tree node in place of the current one.
	 * 
	 * @param type
	 *            kind of the node
	 * @param data
	 *            the node (a MutableDeviceInstance for DEVICE)
	 */
	public void changeTopForm(InstanceEditorTreeDataType type, Object data) {
		if (stack.topControl != devicesTable) {
			stack.topControl.dispose();
		}
		switch (type) {
		case DEVICE:
			showTopForm(createDeviceForm((MutableDeviceInstance) data));
			break;
		}
	}

	private void showTopForm(Control form) {
		stack.topControl = form;
		container.layout();
	}

	private ScrolledForm createDeviceForm(MutableDeviceInstance device) {
		ScrolledForm form = new ScrolledForm(container, SWT.V_SCROLL | SWT.H_SCROLL);
		initializeForm(form, toolkit);
		form.setText(Messages.get(Message.DEVICE) + " " + device.getName());
		toolkit.decorateFormHeading(form.getForm());
		form.getBody().setLayout(new GridLayout());

		toolkit.createHyperlink(form.getBody(), Messages.get(Message.DEVICES), SWT.NONE)
				.addHyperlinkListener(new HyperlinkAdapter() {
					@Override
					public void linkActivated(HyperlinkEvent e) {
						form.dispose();
						showTopForm(devicesTable);
					}
				});
		new DeviceInformationSection(form.getBody(), toolkit, device);

		Section fields = toolkit.createSection(form.getBody(), Section.TITLE_BAR);
		fields.setText(Messages.get(Message.FIELDS));
		fields.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite client = toolkit.createComposite(fields);
		client.setLayout(new GridLayout(2, false));
		fields.setClient(client);
		for (MutableDeviceFieldInstance field : device.getFields()) {
			toolkit.createLabel(client, field.getName());
			String value = field instanceof StructuredDeviceField s
					? s.getAttributes().stream().map(a -> a + "=" + s.getValue(a)).collect(Collectors.joining(", "))
					: field.getValueAsString();
			toolkit.createLabel(client, value != null ? value : "");
		}
		return form;
	}

	/**
	 * Adds to the class instance a copy of a device under a name no device of the class has.
	 * 
	 * @param dev
	 *            the device to copy
	 * @return the copy
	 */
	public MutableDeviceInstance cloneDevice(MutableDeviceInstance dev) {
		Set<String> names = classInstance.getDeviceInstances().stream().map(DeviceInstance::getName)
				.collect(Collectors.toSet());
		if (classInstance.getGlobalDeviceInstance() != null) {
			names.add(classInstance.getGlobalDeviceInstance().getName());
		}
		String name;
		int i = 1;
		do {
			name = dev.getName() + "_" + i++;
		} while (names.contains(name));

		MutableDeviceInstance clone = InstanceUtils.cloneDevice(dev);
		clone.setName(name);
		classInstance.addDeviceInstance(clone);
		return clone;
	}

	/**
	 * Removes a device from the class instance.
	 * 
	 * @param dev
	 *            the device to remove
	 * @return true when the class instance held the device
	 */
	public boolean removeDevice(MutableDeviceInstance dev) {
		return classInstance.removeDeviceInstance(dev);
	}
}
