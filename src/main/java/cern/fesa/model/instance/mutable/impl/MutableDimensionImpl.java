package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableFieldInstance;

import java.util.Optional;

/**
 * A dimension of an array field. Dimensions are told apart by identity (they serve as map keys while
 * a device is cloned).
 */
public class MutableDimensionImpl implements MutableDimension {

	private MutableFieldInstance field;

	private final int dimension;

	/**
	 * A dimension whose field is set later.
	 */
	public MutableDimensionImpl() {
		this(0);
	}

	/**
	 * @param dimension fixed size
	 */
	public MutableDimensionImpl(int dimension) {
		this.dimension = dimension;
	}

	/**
	 * @param field the field whose value gives the size
	 */
	public MutableDimensionImpl(MutableFieldInstance field) {
		this(0);
		this.field = field;
	}

	@Override
	public Optional<MutableFieldInstance> getField() {
		return Optional.ofNullable(field);
	}

	@Override
	public void setField(MutableFieldInstance field) {
		this.field = field;
	}

	@Override
	public int getDimension() {
		return dimension;
	}
}
