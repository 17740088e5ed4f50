package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableAcceleratorZone;

/**
 * The accelerator zone of a device.
 */
public class MutableAcceleratorZoneImpl extends AbstractMutableValue implements MutableAcceleratorZone {

	/**
	 * @param value name of the accelerator zone
	 */
	public MutableAcceleratorZoneImpl(String value) {
		super(value);
	}
}
