package cern.fesa.model.instance.mutable;

/**
 * The accelerator of a device, held as its name.
 */
public interface MutableAccelerator {

	String getValue();

	void setValue(String value);
}
