package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.EventConfig;

/**
 * A configuration of an event, holding the setting of its source.
 *
 * @param <T> type of the setting (e.g. a timing event's name or a timer's period)
 */
public interface MutableEventConfig<T> extends EventConfig {

	T getValue();

	void setValue(T value);
}
