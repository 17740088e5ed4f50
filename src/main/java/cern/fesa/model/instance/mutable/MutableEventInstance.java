package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.EventInstance;

import java.util.List;

/**
 * An event of a class instance with the configurations a device may map it to.
 */
public interface MutableEventInstance extends EventInstance {

	/**
	 * @return the name that stands for "no configuration mapped"; no configuration carries it
	 */
	String getUnusedEventConfigName();

	/**
	 * @return the configurations of the event, in order
	 */
	List<MutableEventConfig<?>> getEventConfigs();

	/**
	 * @param name name of a configuration
	 * @return the configuration of that name, or null
	 */
	MutableEventConfig<?> getEventConfig(String name);
}
