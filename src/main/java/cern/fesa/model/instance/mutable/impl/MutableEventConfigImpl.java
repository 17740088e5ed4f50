package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableEventConfig;

/**
 * A named configuration of an event.
 *
 * @param <T> type of the setting of the event's source
 */
public class MutableEventConfigImpl<T> implements MutableEventConfig<T> {

	private final String name;

	private T value;

	/**
	 * @param name name of the configuration
	 * @param value setting of the event's source
	 */
	public MutableEventConfigImpl(String name, T value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public void setValue(T value) {
		this.value = value;
	}
}
