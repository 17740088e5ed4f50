package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.MultiDimFieldInstance;

import java.util.List;

/**
 * An array field of a device, with its dimensions.
 */
public interface MutableMultiDimFieldInstance extends MutableDeviceFieldInstance, MultiDimFieldInstance {

	/**
	 * @return the dimensions, outermost first
	 */
	List<MutableDimension> getDimensions();
}
