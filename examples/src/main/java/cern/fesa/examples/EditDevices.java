/*
 * Builds a PowerSupply class instance in memory with two events and three devices, shows it in an
 * SWT window through the instance graphical editor, and once the window is gone prints whether the
 * editor reports changes and each device's timing domain, accelerator, zone, mux criterion and
 * voltage. The same powerSupply object is filled by the loop, handed to the editor and read by the
 * final print, so the steps must run in this order.
 */
package cern.fesa.examples;

import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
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
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Does the IDE's part for the device instances editor: opens a window with the editor on a class
 * instance of three devices, then prints the devices as they are when the window closes.
 * Usage: EditDevices [seconds until the window closes by itself]
 */
public class EditDevices {

	public static void main(String[] args) {
		FesaClassInstanceImpl powerSupply = new FesaClassInstanceImpl("PowerSupply");
		MutableEventInstanceImpl acquire = new MutableEventInstanceImpl("acquire");
		acquire.addEventConfig(new MutableEventConfigImpl<>("fromTiming", "SX.START"));
		acquire.addEventConfig(new MutableEventConfigImpl<>("fromTimer", 100));
		MutableEventInstanceImpl publish = new MutableEventInstanceImpl("publish");
		publish.addEventConfig(new MutableEventConfigImpl<>("onChange", "current"));
		powerSupply.addEventInstance(acquire);
		powerSupply.addEventInstance(publish);
		powerSupply.setGlobalDeviceInstance(new GlobalDeviceInstanceImpl("PowerSupply_global", powerSupply));
		// Each row gives the device name, timing domain, accelerator, zone, the acquire event
		// config to map and the voltage; PS3 passes null as its config name.
		String[][] devices = { { "PS1", "LHC", "LHC", "RING1", "fromTiming", "1.5" },
				{ "PS2", "SPS", "SPS", "RING", "fromTimer", "2.5" }, { "PS3", "CPS", "PSB", "INJECTION", null, "3.5" } };
		for (String[] d : devices) {
			MutableDeviceInstance dev = new MutableDeviceInstanceImpl(d[0], powerSupply);
			dev.setTimingDomain(new MutableTimingDomainImpl(d[1]));
			dev.setAccelerator(new MutableAcceleratorImpl(d[2]));
			dev.setAcceleratorZone(new MutableAcceleratorZoneImpl(d[3]));
			dev.setMainMuxCriterion(new MutableMuxCriterionImpl("USER"));
			// Maps the acquire event to the config named in the row, e.g. PS1 to fromTiming and
			// PS2 to fromTimer.
			dev.setEventMapping(acquire, acquire.getEventConfig(d[4]));
			dev.setEventMapping(publish, publish.getEventConfig("onChange"));
			dev.addField(new MutableDeviceFieldInstanceImpl("voltage", d[5], FieldCategory.SETTING_FIELD, dev));
			dev.addField(new MutableDeviceFieldInstanceImpl("address", "0x10", FieldCategory.CONFIGURATION_FIELD, dev));
			MutableStructuredDeviceField limits = new MutableStructuredDeviceFieldImpl("limits",
					FieldCategory.CONFIGURATION_FIELD, dev);
			// The limits span the voltage on both sides, e.g. "1.5" gives min "-1.5" and max
			// "1.5".
			limits.setAttribute("min", "-" + d[5]);
			limits.setAttribute("max", d[5]);
			dev.addField(limits);
			powerSupply.addDeviceInstance(dev);
		}

		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText("PowerSupply devices");
		shell.setLayout(new FillLayout());
		FormToolkit toolkit = new FormToolkit(display);
		InstanceGraphicalEditor editor = new InstanceGraphicalEditor(shell, toolkit, powerSupply,
				"examples/schemas/fec1.instance.xsd");
		shell.setSize(1100, 400);
		shell.open();
		if (args.length > 0) {
			// The argument is in seconds and timerExec wants milliseconds, so "5" gives 5000; a
			// non-number throws NumberFormatException.
			display.timerExec(Integer.parseInt(args[0]) * 1000, shell::close);
		}
		// Runs until the shell is disposed, whether by the user or by the timer above, sleeping
		// whenever no event is waiting.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// The toolkit was made on this display, so it is disposed first.
		toolkit.dispose();
		display.dispose();

		// Only model objects are read from here on, since the display is gone.
		System.out.println("Changed: " + editor.isDirty());
		for (MutableDeviceInstance dev : powerSupply.getDeviceInstances()) {
			System.out.println(dev.getName() + ": " + dev.getTimingDomain().getValue() + " "
					+ dev.getAccelerator().getValue() + " " + dev.getAcceleratorZone().getValue() + " "
					+ dev.getMuxCriterion().getValue() + ", voltage " + dev.getField("voltage").getValueAsString());
		}
	}
}
