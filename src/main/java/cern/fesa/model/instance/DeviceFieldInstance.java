package cern.fesa.model.instance;

/**
 * A field value held by a device (or by the global device).
 */
public interface DeviceFieldInstance extends FieldInstance {

	/**
	 * @return the device that holds the field
	 */
	DeviceInstance getDeviceInstance();
}
