package cern.fesa.model.instance.mutable;

/**
 * The timing domain of a device, held as its name.
 */
public interface MutableTimingDomain {

	String getValue();

	void setValue(String value);
}
