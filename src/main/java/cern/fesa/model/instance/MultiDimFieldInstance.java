package cern.fesa.model.instance;

import cern.fesa.model.entity.DesignClass.FieldType;

/**
 * A device field whose value is an array, with one dimension per array level.
 */
public interface MultiDimFieldInstance extends DeviceFieldInstance {

	/**
	 * @return type of the field in the class design
	 */
	FieldType getFieldType();
}
