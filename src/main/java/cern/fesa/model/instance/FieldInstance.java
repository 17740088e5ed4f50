package cern.fesa.model.instance;

import cern.fesa.model.entity.DesignClass.FieldCategory;

/**
 * The value of a field of the class design.
 */
public interface FieldInstance {

	/**
	 * @return name of the field
	 */
	String getName();

	/**
	 * @return the value as text, or null when it is not set
	 */
	String getValueAsString();

	/**
	 * @return category of the field in the class design
	 */
	FieldCategory getCategory();

	/**
	 * @return identifier of the element the value refers to, or null
	 */
	String getIdRef();
}
