package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.GlobalDeviceInstance;

/**
 * The global device of a class instance; it holds fields like any device.
 */
public class GlobalDeviceInstanceImpl extends MutableDeviceInstanceImpl implements GlobalDeviceInstance {

	/**
	 * @param name name of the global device
	 * @param fesaClassInstance the class instance it belongs to
	 */
	public GlobalDeviceInstanceImpl(String name, FesaClassInstance fesaClassInstance) {
		super(name, fesaClassInstance);
	}
}
