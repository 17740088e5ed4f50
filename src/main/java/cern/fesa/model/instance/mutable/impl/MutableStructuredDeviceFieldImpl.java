package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A structured field of a device; it has no single value (its value as text is null), only the values
 * of its attributes.
 */
public class MutableStructuredDeviceFieldImpl extends MutableDeviceFieldInstanceImpl
		implements MutableStructuredDeviceField {

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * @param name name of the field
	 * @param category category of the field
	 * @param device the device that holds the field
	 */
	public MutableStructuredDeviceFieldImpl(String name, FieldCategory category, MutableDeviceInstance device) {
		super(name, null, category, device);
	}

	@Override
	public List<String> getAttributes() {
		return new ArrayList<String>(attributes.keySet());
	}

	@Override
	public String getValue(String attribute) {
		return attributes.get(attribute);
	}

	@Override
	public void setAttribute(String attribute, String value) {
		attributes.put(attribute, value);
	}
}
