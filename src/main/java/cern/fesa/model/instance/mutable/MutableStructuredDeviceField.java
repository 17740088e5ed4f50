package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.StructuredDeviceField;

/**
 * A structured device field whose attribute values can be changed.
 */
public interface MutableStructuredDeviceField extends MutableDeviceFieldInstance, StructuredDeviceField {

	/**
	 * @param attribute name of the attribute; a new one is appended to the attributes
	 * @param value its value
	 */
	void setAttribute(String attribute, String value);
}
