/*
 * Keeps one device's name, settings, fields and event mappings as plain mutable state, with no
 * checks on the values it stores. The event map is filled once, in the constructor, from the class
 * instance; after that only setEventMapping changes its keys. The event map and the field list are
 * returned as the stored collections, so changes made through them change the device. Field lookup
 * goes through the list in order.
 */
package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.mutable.MutableAccelerator;
import cern.fesa.model.instance.mutable.MutableAcceleratorZone;
import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableMuxCriterion;
import cern.fesa.model.instance.mutable.MutableTimingDomain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A device of a class instance. It is created with every event of its class instance unmapped, so its
 * event mappings follow the order of the class's events.
 */
public class MutableDeviceInstanceImpl implements MutableDeviceInstance {

	private String name;

	private final FesaClassInstance fesaClassInstance;

	private String description;

	private MutableTimingDomain timingDomain;

	private MutableAccelerator accelerator;

	private MutableAcceleratorZone acceleratorZone;

	private MutableMuxCriterion muxCriterion;

	/**
	 * A LinkedHashMap keeps insertion order, and putting a value for a key already present keeps
	 * that key's place. Putting an event not seen before adds it at the end.
	 */
	private final Map<MutableEventInstance, MutableEventConfig<?>> eventMappings = new LinkedHashMap<MutableEventInstance, MutableEventConfig<?>>();

	private final List<MutableDeviceFieldInstance> fields = new ArrayList<MutableDeviceFieldInstance>();

	private String state;

	/**
	 * @param name name of the device
	 * @param fesaClassInstance the class instance the device belongs to (its events must be known)
	 */
	public MutableDeviceInstanceImpl(String name, FesaClassInstance fesaClassInstance) {
		this.name = name;
		this.fesaClassInstance = fesaClassInstance;
		// The class instance must not be null. Events added to it after this loop are not keys
		// unless setEventMapping later puts them.
		for (MutableEventInstance event : fesaClassInstance.getEventInstances()) {
			eventMappings.put(event, null);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public FesaClassInstance getFesaClassInstance() {
		return fesaClassInstance;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public MutableTimingDomain getTimingDomain() {
		return timingDomain;
	}

	@Override
	public void setTimingDomain(MutableTimingDomain timingDomain) {
		this.timingDomain = timingDomain;
	}

	@Override
	public MutableAccelerator getAccelerator() {
		return accelerator;
	}

	@Override
	public void setAccelerator(MutableAccelerator accelerator) {
		this.accelerator = accelerator;
	}

	@Override
	public MutableAcceleratorZone getAcceleratorZone() {
		return acceleratorZone;
	}

	@Override
	public void setAcceleratorZone(MutableAcceleratorZone acceleratorZone) {
		this.acceleratorZone = acceleratorZone;
	}

	@Override
	public MutableMuxCriterion getMuxCriterion() {
		return muxCriterion;
	}

	@Override
	public void setMainMuxCriterion(MutableMuxCriterion muxCriterion) {
		// The setter's name differs from getMuxCriterion, but both use the same field.
		this.muxCriterion = muxCriterion;
	}

	@Override
	public Map<MutableEventInstance, MutableEventConfig<?>> getEventMappings() {
		return eventMappings;
	}

	@Override
	public void setEventMapping(MutableEventInstance event, MutableEventConfig<?> config) {
		// A null config unmaps the event and keeps it as a key. For events A, B, C, mapping B
		// again leaves the order A, B, C.
		eventMappings.put(event, config);
	}

	@Override
	public List<MutableDeviceFieldInstance> getFields() {
		// Fields added to this list directly show up in getField just like those added through
		// addField.
		return fields;
	}

	@Override
	public void addField(MutableDeviceFieldInstance field) {
		fields.add(field);
	}

	@Override
	public MutableDeviceFieldInstance getField(String name) {
		for (MutableDeviceFieldInstance field : fields) {
			// Returns the first match: with fields named a, b, a, asking for a gives the first
			// one. A null name matches nothing, provided every field has a name.
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	@Override
	public String getState() {
		return state;
	}

	@Override
	public void setState(String state) {
		this.state = state;
	}
}
