package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableAccelerator;

/**
 * The accelerator of a device.
 */
public class MutableAcceleratorImpl extends AbstractMutableValue implements MutableAccelerator {

	/**
	 * @param value name of the accelerator
	 */
	public MutableAcceleratorImpl(String value) {
		super(value);
	}
}
