package cern.fesa.model.instance.mutable;

import java.util.Optional;

/**
 * The size of one dimension of an array field: either a fixed size or a field whose value gives it.
 */
public interface MutableDimension {

	/**
	 * @return the field that gives the size, empty for a fixed size
	 */
	Optional<MutableFieldInstance> getField();

	/**
	 * @param field the field that gives the size, or null for a fixed size
	 */
	void setField(MutableFieldInstance field);

	/**
	 * @return the fixed size (0 when a field gives it)
	 */
	int getDimension();
}
