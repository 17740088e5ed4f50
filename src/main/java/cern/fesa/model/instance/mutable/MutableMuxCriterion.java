package cern.fesa.model.instance.mutable;

/**
 * The multiplexing criterion of a device, held as its name.
 */
public interface MutableMuxCriterion {

	String getValue();

	void setValue(String value);
}
