package cern.fesa.model.instance;

/**
 * A device of a class instance.
 */
public interface DeviceInstance {

	/**
	 * @return name of the device
	 */
	String getName();
}
