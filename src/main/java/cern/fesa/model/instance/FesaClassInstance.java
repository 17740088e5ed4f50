package cern.fesa.model.instance;

import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventInstance;

import java.util.List;

/**
 * The instantiation of one class on a FEC: its global device, its devices and the events that the
 * devices map to event configurations.
 */
public interface FesaClassInstance {

	/**
	 * @return name of the instantiated class
	 */
	String getName();

	/**
	 * @return the global device of the class
	 */
	GlobalDeviceInstance getGlobalDeviceInstance();

	/**
	 * @return the devices of the class (the global device aside), in order
	 */
	List<MutableDeviceInstance> getDeviceInstances();

	/**
	 * @return the events of the class, in the order the class declares them
	 */
	List<MutableEventInstance> getEventInstances();
}
