package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.entity.DesignClass.FieldType;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableMultiDimFieldInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * An array field of a device with its dimensions.
 */
public class MutableMultiDimFieldInstanceImpl extends MutableDeviceFieldInstanceImpl
		implements MutableMultiDimFieldInstance {

	private final FieldType fieldType;

	private final List<MutableDimension> dimensions = new ArrayList<MutableDimension>();

	/**
	 * @param name name of the field
	 * @param value value as text, or null
	 * @param category category of the field
	 * @param device the device that holds the field
	 * @param fieldType type of the field in the class design
	 */
	public MutableMultiDimFieldInstanceImpl(String name, String value, FieldCategory category,
			MutableDeviceInstance device, FieldType fieldType) {
		super(name, value, category, device);
		this.fieldType = fieldType;
	}

	@Override
	public FieldType getFieldType() {
		return fieldType;
	}

	@Override
	public List<MutableDimension> getDimensions() {
		return dimensions;
	}

	/**
	 * @param dimension dimension to append (inner to those already there)
	 */
	public void addDimension(MutableDimension dimension) {
		dimensions.add(dimension);
	}
}
