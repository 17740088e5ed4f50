package cern.fesa.model.instance;

/**
 * The one global device of a class instance; its fields are shared by the class's devices.
 */
public interface GlobalDeviceInstance extends DeviceInstance {
}
