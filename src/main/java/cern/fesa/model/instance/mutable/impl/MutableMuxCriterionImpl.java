package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableMuxCriterion;

/**
 * The multiplexing criterion of a device.
 */
public class MutableMuxCriterionImpl extends AbstractMutableValue implements MutableMuxCriterion {

	/**
	 * @param value name of the multiplexing criterion
	 */
	public MutableMuxCriterionImpl(String value) {
		super(value);
	}
}
