package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.instance.mutable.MutableFieldInstance;

/**
 * A field value held as text.
 */
public class MutableFieldInstanceImpl implements MutableFieldInstance {

	private final String name;

	private String value;

	private final FieldCategory category;

	private String idRef;

	/**
	 * @param name name of the field
	 * @param value value as text, or null
	 * @param category category of the field
	 */
	public MutableFieldInstanceImpl(String name, String value, FieldCategory category) {
		this.name = name;
		this.value = value;
		this.category = category;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValueAsString() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public FieldCategory getCategory() {
		return category;
	}

	@Override
	public String getIdRef() {
		return idRef;
	}

	/**
	 * @param idRef identifier of the element the value refers to, or null
	 */
	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}
}
