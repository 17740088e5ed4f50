package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;

/**
 * A field value of a device.
 */
public class MutableDeviceFieldInstanceImpl extends MutableFieldInstanceImpl implements MutableDeviceFieldInstance {

	private final MutableDeviceInstance device;

	/**
	 * @param name name of the field
	 * @param value value as text, or null
	 * @param category category of the field
	 * @param device the device (or global device) that holds the field
	 */
	public MutableDeviceFieldInstanceImpl(String name, String value, FieldCategory category,
			MutableDeviceInstance device) {
		super(name, value, category);
		this.device = device;
	}

	@Override
	public DeviceInstance getDeviceInstance() {
		return device;
	}
}
