package cern.fesa.model.instance;

/**
 * An event of a class instance, to which each device maps one of the event's configurations.
 */
public interface EventInstance {

	/**
	 * @return name of the event
	 */
	String getName();
}
