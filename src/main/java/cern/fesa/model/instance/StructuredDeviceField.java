package cern.fesa.model.instance;

import java.util.List;

/**
 * A device field made of named attributes, each with its own value.
 */
public interface StructuredDeviceField extends DeviceFieldInstance {

	/**
	 * @return names of the attributes, in the order they were first set
	 */
	List<String> getAttributes();

	/**
	 * @param attribute name of an attribute
	 * @return its value, or null when the field has no such attribute
	 */
	String getValue(String attribute);
}
