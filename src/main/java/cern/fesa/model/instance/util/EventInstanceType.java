package cern.fesa.model.instance.util;

/**
 * Kinds of event of a class instance: a generic event may be configured with any source, a specialised
 * one with its own source only. The names of the specialised kinds are the element names that a
 * design instantiation schema offers as the single choice of an event (see
 * XmlSerializerUtils.parseEventTypes); they follow the class design's logical event types.
 */
public enum EventInstanceType {

	GENERIC("Generic"),

	TIMING("timing"),

	TIMER("timer"),

	ON_DEMAND("on-demand"),

	ON_SUBSCRIPTION("on-subscription"),

	CUSTOM("custom");

	/** Name of the kind in the schema. */
	private final String name;

	private EventInstanceType(String name) {
		this.name = name;
	}

	/**
	 * @param name "Generic" or the name of a specialised kind in the schema (exact, case-sensitive)
	 * @return the kind of that name
	 * @throws IllegalArgumentException when no kind has that name
	 */
	public static EventInstanceType getEnum(String name) {
		for (EventInstanceType type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No event type named '" + name + "'");
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return name;
	}
}
