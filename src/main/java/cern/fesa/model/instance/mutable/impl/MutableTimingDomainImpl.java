package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableTimingDomain;

/**
 * The timing domain of a device.
 */
public class MutableTimingDomainImpl extends AbstractMutableValue implements MutableTimingDomain {

	/**
	 * @param value name of the timing domain
	 */
	public MutableTimingDomainImpl(String value) {
		super(value);
	}
}
