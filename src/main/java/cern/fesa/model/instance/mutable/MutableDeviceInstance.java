package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.FesaClassInstance;

import java.util.List;
import java.util.Map;

/**
 * A device whose name, configuration, event mappings, fields and state can be changed.
 */
public interface MutableDeviceInstance extends DeviceInstance {

	/**
	 * @param name new name of the device
	 */
	void setName(String name);

	/**
	 * @return the class instance the device belongs to
	 */
	FesaClassInstance getFesaClassInstance();

	String getDescription();

	void setDescription(String description);

	MutableTimingDomain getTimingDomain();

	void setTimingDomain(MutableTimingDomain timingDomain);

	MutableAccelerator getAccelerator();

	void setAccelerator(MutableAccelerator accelerator);

	/**
	 * @return the accelerator zone, or null when the device has none
	 */
	MutableAcceleratorZone getAcceleratorZone();

	void setAcceleratorZone(MutableAcceleratorZone acceleratorZone);

	/**
	 * @return the main multiplexing criterion
	 */
	MutableMuxCriterion getMuxCriterion();

	/**
	 * @param muxCriterion the main multiplexing criterion
	 */
	void setMainMuxCriterion(MutableMuxCriterion muxCriterion);

	/**
	 * @return the live map of each event of the class (in the class's order) to the configuration the
	 *         device maps it to, null for an unmapped event; changes to the map change the device
	 */
	Map<MutableEventInstance, MutableEventConfig<?>> getEventMappings();

	/**
	 * @param event an event of the class
	 * @param config the configuration to map it to, or null to unmap it
	 */
	void setEventMapping(MutableEventInstance event, MutableEventConfig<?> config);

	/**
	 * @return the fields of the device, in order
	 */
	List<MutableDeviceFieldInstance> getFields();

	/**
	 * @param field field to append
	 */
	void addField(MutableDeviceFieldInstance field);

	/**
	 * @param name name of a field
	 * @return the first field of that name, or null
	 */
	MutableDeviceFieldInstance getField(String name);

	String getState();

	void setState(String state);
}
