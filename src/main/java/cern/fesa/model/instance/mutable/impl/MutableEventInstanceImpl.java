package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * An event of a class instance with its configurations.
 */
public class MutableEventInstanceImpl implements MutableEventInstance {

	/** Name that stands for "no configuration mapped". */
	public static final String UNUSED_EVENT_CONFIG_NAME = "unused";

	private final String name;

	private final List<MutableEventConfig<?>> eventConfigs = new ArrayList<MutableEventConfig<?>>();

	/**
	 * @param name name of the event
	 */
	public MutableEventInstanceImpl(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUnusedEventConfigName() {
		return UNUSED_EVENT_CONFIG_NAME;
	}

	@Override
	public List<MutableEventConfig<?>> getEventConfigs() {
		return eventConfigs;
	}

	/**
	 * @param config configuration to append
	 */
	public void addEventConfig(MutableEventConfig<?> config) {
		eventConfigs.add(config);
	}

	@Override
	public MutableEventConfig<?> getEventConfig(String name) {
		for (MutableEventConfig<?> config : eventConfigs) {
			if (config.getName().equals(name)) {
				return config;
			}
		}
		return null;
	}
}
