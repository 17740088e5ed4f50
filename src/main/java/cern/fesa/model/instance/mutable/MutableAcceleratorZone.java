package cern.fesa.model.instance.mutable;

/**
 * The accelerator zone of a device, held as its name.
 */
public interface MutableAcceleratorZone {

	String getValue();

	void setValue(String value);
}
