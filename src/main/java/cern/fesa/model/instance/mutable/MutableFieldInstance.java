package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.FieldInstance;

/**
 * A field whose value can be changed.
 */
public interface MutableFieldInstance extends FieldInstance {

	/**
	 * @param value the value as text, or null to unset it
	 */
	void setValue(String value);
}
