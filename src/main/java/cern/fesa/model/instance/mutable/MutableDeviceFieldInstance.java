package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.DeviceFieldInstance;

/**
 * A device field whose value can be changed.
 */
public interface MutableDeviceFieldInstance extends MutableFieldInstance, DeviceFieldInstance {
}
