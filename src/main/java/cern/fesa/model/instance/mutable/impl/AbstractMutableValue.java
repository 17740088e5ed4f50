package cern.fesa.model.instance.mutable.impl;

/**
 * A named setting of a device (timing domain, accelerator, zone, multiplexing criterion).
 */
abstract class AbstractMutableValue {

	private String value;

	AbstractMutableValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
