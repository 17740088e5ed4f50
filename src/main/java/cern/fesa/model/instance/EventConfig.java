package cern.fesa.model.instance;

/**
 * A configuration of an event (the source that triggers it).
 */
public interface EventConfig {

	/**
	 * @return name of the configuration
	 */
	String getName();
}
