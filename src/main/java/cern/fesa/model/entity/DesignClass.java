package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FESA Design Class (class.xml) representing a Design Class in the Java domain. This facade is based
 * on the class.xsd schema.
 *
 */
public class DesignClass extends FesaEntity {

	/**
	 * Tag name of the root element, representing the class entity.
	 */
	public static final String ROOT_TAG = "equipment-model";

	/**
	 * Attribute name of the priority order.
	 */
	public static final String PRIO_ORDER_ATTR = "prio-order";

	/**
	 * <b>Tag name of delegate element representing a value item of a user property.</b><br>
	 */
	public static final String VALUE_ITEM_TAG = "value-item";

	/**
	 * <b>Tag name of delegate element representing a custom constant.</b><br>
	 */
	public static final String CONSTANT_TAG = "constant";

	/**
	 * <b>Tag name of delegate element representing a constant-ref of a user property value item.</b><br>
	 */
	public static final String CONSTANT_REF_TAG = "constant-ref";

	/**
	 * <b>Tag name of delegate element representing the min-value of a value item of a user property.</b><br>
	 */
	public static final String MIN_VALUE_ITEM_TAG = "min-value-item";

	/**
	 * <b>Tag name of delegate element representing the max-value of a value item of a user property.</b><br>
	 */
	public static final String MAX_VALUE_ITEM_TAG = "max-value-item";

	/**
	 * <b>Tag name of delegate element representing the units of a value item of a user property.</b><br>
	 */
	public static final String UNITS_VALUE_ITEM_TAG = "units-value-item";

	/**
	 * <b>Tag name of delegate element representing a filter item of a property.</b><br>
	 */
	public static final String FILTER_ITEM_TAG = "filter-item";

	/**
	 * <b>Tag name of delegate element representing a scalar field.</b><br>
	 */
	public static final String SCALAR_TAG = "scalar";

	/**
	 * <b>Tag name of delegate element representing an array field.</b><br>
	 */
	public static final String ARRAY_TAG = "array";

	/**
	 * <b>Tag name of delegate element representing an 2D-array field.</b><br>
	 */
	public static final String ARRAY2D_TAG = "array2D";

	/**
	 * <b>Tag name of delegate element representing an built-in type array.</b><br>
	 */
	public static final String BUILTIN_TYPE_ARRAY_TAG = "builtin-type-array";

	/**
	 * <b>Tag name of delegate element representing an built-in type scalar.</b><br>
	 */
	public static final String BUILTIN_TYPE_SCALAR_TAG = "builtin-type-scalar";

	/**
	 * <b>Tag name of delegate element representing an custom type scalar.</b><br>
	 */
	public static final String CUSTOM_TYPE_SCALAR_TAG = "custom-type-scalar";

	/**
	 * <b>Tag name of delegate element representing an custom type array.</b><br>
	 */
	public static final String CUSTOM_TYPE_ARRAY_TAG = "custom-type-array";

	/**
	 * <b>Tag name of delegate element representing an custom type 2D array.</b><br>
	 */
	public static final String CUSTOM_TYPE_ARRAY2D_TAG = "custom-type-array2D";

	/**
	 * <b>Attribute name of constant reference of a constant.</b><br>
	 */
	public static final String CONSTANT_NAME_REF_ATTR = "constant-name-ref";

	/**
	 * <b>Attribute name of data type reference of a custom constant.</b><br>
	 */
	public static final String DATA_TYPE_NAME_REF_ATTR = "data-type-name-ref";

	/**
	 * <b>Tag name of delegate element representing a value of an custom enum constant.</b><br>
	 */
	public static final String ITEM_TAG = "item";

	/**
	 * <b>Attribute name of symbol, this is used for example for custom enum constants.</b><br>
	 */
	public static final String SYMBOL_ATTR = "symbol";

	/**
	 * <b>Tag name of state enum type.</b><br>
	 */
	public static final String UNKNOWN_TAG = "UNKNOWN";

	/**
	 * <b>Tag name of state enum type.</b><br>
	 */
	public static final String ON_TAG = "ON";

	/**
	 * <b>Tag name of state enum type.</b><br>
	 */
	public static final String OFF_TAG = "OFF";

	/**
	 * <b>Tag name of state enum type.</b><br>
	 */
	public static final String STANDBY_TAG = "STANDBY";

	/**
	 * <b>Tag name of state enum type.</b><br>
	 */
	public static final String LOCAL_TAG = "LOCAL";

	/**
	 * <b>Tag name of state enum type.</b><br>
	 */
	public static final String CUSTOM_STATE_TAG = "custom-state";

	/**
	 * <b>Value of fault severity built-in type.</b><br>
	 */
	public static final String FAULT_SEVERITY_BUILTIN_TYPE = "FaultSeverity";

	/**
	 * <b>Tag name of fault severity built-in type.</b><br>
	 */
	public static final String INFO_TAG = "INFO";

	/**
	 * <b>Tag name of fault severity built-in type.</b><br>
	 */
	public static final String WARNING_TAG = "WARNING";

	/**
	 * <b>Tag name of fault severity built-in type.</b><br>
	 */
	public static final String ERROR_TAG = "ERROR";

	/**
	 * <b>Tag name of fault severity built-in type.</b><br>
	 */
	public static final String CRITICAL_TAG = "CRITICAL";

	/**
	 * <b>Tag name of delegate element representing a enum header.</b><br>
	 */
	public static final String ENUM_TAG = "enum";

	/**
	 * <b>Tag name of delegate element representing a state enum header.</b><br>
	 */
	public static final String STATE_ENUM_TAG = "state-enum";

	/**
	 * <b>Tag name of delegate element representing a 16 bits enum header.</b><br>
	 */
	public static final String BIT_ENUM_16BITS_TAG = "bit-enum-16bits";

	/**
	 * <b>Tag name of delegate element representing a 32 bits enum header.</b><br>
	 */
	public static final String BIT_ENUM_32BITS_TAG = "bit-enum-32bits";

	/**
	 * <b>Tag name of delegate element representing a struct header.</b><br>
	 */
	public static final String STRUCT_TAG = "struct";

	/**
	 * <b>Tag name of delegate element representing a struct item header.</b><br>
	 */
	public static final String STRUCT_ITEM_TAG = "struct-item";

	/**
	 * <b>Tag name of delegate element representing a struct item data type function.</b><br>
	 */
	public static final String FUNCTION_TAG = "function";

	/**
	 * <b>Tag name of delegate element representing a struct item data type function list.</b><br>
	 */
	public static final String FUNCTION_LIST_TAG = "function-list";

	/**
	 * <b>Tag name of delegate element representing a min value of a custom constant.</b><br>
	 */
	public static final String MIN_TAG = "min";

	/**
	 * <b>Tag name of delegate element representing a max value of a custom constant.</b><br>
	 */
	public static final String MAX_TAG = "max";

	/**
	 * <b>Tag name of delegate element representing a default value of a custom constant.</b><br>
	 */
	public static final String DEFAULT_TAG = "default";

	/**
	 * <b>Tag name of delegate element representing a number of points for arrays.</b><br>
	 */
	public static final String VARIABLE_NUMBER_OF_POINTS_TAG = "variable-number-of-points";

	/**
	 * <b>Tag name of delegate element representing a number of functions.</b><br>
	 */
	public static final String VARIABLE_NUMBER_OF_FUNCTIONS_TAG = "variable-number-of-functions";

	/**
	 * <b>Tag name of delegate element representing a dim of arrays.</b><br>
	 */
	public static final String VARIABLE_DIM_TAG = "variable-dim";

	/**
	 * <b>Tag name of delegate element representing a dim1 of 2D-arrays.</b><br>
	 */
	public static final String VARIABLE_DIM1_TAG = "variable-dim1";

	/**
	 * <b>Tag name of delegate element representing a dim2 of 2D-arrays.</b><br>
	 */
	public static final String VARIABLE_DIM2_TAG = "variable-dim2";

	/**
	 * <b>Tag name of delegate element representing a dim of arrays.</b><br>
	 */
	public static final String DIM_TAG = "dim";

	/**
	 * <b>Tag name of delegate element representing a dim1 of 2D-arrays.</b><br>
	 */
	public static final String DIM1_TAG = "dim1";

	/**
	 * <b>Tag name of delegate element representing a dim2 of 2D-arrays.</b><br>
	 */
	public static final String DIM2_TAG = "dim2";

	/**
	 * <b>Tag name of delegate element representing a number of points.</b><br>
	 */
	public static final String NUMBER_OF_POINTS_TAG = "number-of-points";

	/**
	 * <b>Tag name of delegate element representing a constant number of points of a custom constant.</b><br>
	 */
	public static final String CUSTOM_CONSTANT_NUMBER_OF_POINTS_TAG = "custom-constant-number-of-points";

	/**
	 * <b>Tag name of delegate element representing a constant number of functions of a custom constant.</b><br>
	 */
	public static final String CUSTOM_CONSTANT_NUMBER_OF_FUNCTIONS_TAG = "custom-constant-number-of-functions";

	/**
	 * <b>Tag name of delegate element representing a number of functions.</b><br>
	 */
	public static final String NUMBER_OF_FUNCTIONS_TAG = "number-of-functions";

	/**
	 * <b>Tag name of documentation meaning.</b><br>
	 */
	public static final String MEANING_TAG = "meaning";

	/**
	 * <b>Tag name of the class association.</b><br>
	 * The relationships element contains associations and compositions.
	 */
	public static final String ASSOCIATION_TAG = "association";

	/**
	 * <b>Tag name of the class composition.</b><br>
	 * The relationships element contains associations and compositions.
	 */
	public static final String COMPOSITION_TAG = "composition";

	/**
	 * <b>Tag name of the class inheritance.</b><br>
	 * The relationships element contains associations, compositions and inheritance.
	 */
	public static final String INHERITANCE_TAG = "inheritance";

	/**
	 * <b>Tag name of the class information.</b><br>
	 * The information element contains general class properties.
	 */
	public static final String INFORMATION_TAG = "information";

	/**
	 * <b>Name of the implementation attribute</b><br>
	 * Tells whether the default or a custom implementation is used.
	 */
	public static final String IMPLEMENTATION_TAG = "implementation";

	/**
	 * <b>Tag name of multi-threaded ces</b><br>
	 * The multi-threading element contains information about multi-threading for ces event source
	 */
	public static final String MULTITHREADED_TAG = "multi-threading";

	/**
	 * <b>Tag name of the class header.</b><br>
	 */
	public static final String CLASS_TAG = "class";

	/**
	 * <b>Tag name of the configuration container.</b><br>
	 */
	public static final String CONFIGURATION_TAG = "configuration";

	/**
	 * <b>Tag name of the setting container.</b><br>
	 */
	public static final String SETTING_TAG = "setting";

	/**
	 * <b>Tag name of the acquisition container.</b><br>
	 */
	public static final String ACQUISITION_TAG = "acquisition";

	/**
	 * <b>Tag name of the interface container.</b><br>
	 */
	public static final String INTERFACE_TAG = "interface";

	/**
	 * <b>Tag name of the device interface container.</b><br>
	 */
	public static final String DEVICE_INTERFACE_TAG = "device-interface";

	/**
	 * <b>Tag name of the global interface container.</b><br>
	 */
	public static final String GLOBAL_DEVICE_INTERFACE_TAG = "global-interface";

	/**
	 * <b>Tag name of model elements representing an acquisition property.</b><br>
	 *
	 * @see FesaEntity
	 */
	public static final String ACQUISITION_PROPERTY_TAG = "acquisition-property";

	/**
	 * <b>Tag name of model element representing a command property.</b><br>
	 *
	 * @see FesaEntity
	 */
	public static final String COMMAND_PROPERTY_TAG = "command-property";

	/**
	 * <b>Tag name of model elements representing setting property.</b><br>
	 *
	 * @see FesaEntity
	 */
	public static final String SETTING_PROPERTY_TAG = "setting-property";

	/**
	 * <b>Tag name of model element representing an status property.</b><br>
	 *
	 * @see FesaEntity
	 */
	public static final String STATUS_PROPERTY_TAG = "GSI-Status-Property";

	/**
	 * <b>Name of status property.</b><br>
	 *
	 */
	public static final String STATUS_PROPERTY_NAME = "Status";

	/**
	 * <b>Tag name of model element representing an AlarmDetails property.</b><br>
	 *
	 * @see FesaEntity
	 */
	public static final String ALARM_DETAILS_PROPERTY_TAG = "alarm-details-property";

	/**
	 * <b>Name of AlarmDetails property.</b><br>
	 *
	 */
	public static final String ALARM_DETAILS_PROPERTY_NAME = "AlarmDetails";

	/**
	 * <b>Tag name of model element representing an AlarmEvent property.</b><br>
	 *
	 * @see FesaEntity
	 */
	public static final String ALARM_EVENT_PROPERTY_TAG = "alarm-event-property";

	/**
	 * <b>Name of AlarmEvent property.</b><br>
	 *
	 */
	public static final String ALARM_EVENT_PROPERTY_NAME = "Alarm";

	/**
	 * <b>GSI-Acquisition Property tag name.</b><br>
	 *
	 */
	public static final String GSI_ACQUISITION_PROPERTY_TAG = "GSI-Acquisition-Property";

	/**
	 * <b>GSI-Setting Property tag name.</b><br>
	 *
	 */
	public static final String GSI_SETTING_PROPERTY_TAG = "GSI-Setting-Property";

	/**
	 * <b>Tag name of model element representing a GET server action.</b><br>
	 *
	 * @see FesaEntity
	 */
	public static final String GET_ACTION_TAG = "get-action";

	/**
	 * <b>Tag name of model element representing a SET server action.</b><br>
	 *
	 * @see FesaEntity
	 */
	public static final String SET_ACTION_TAG = "set-action";

	/**
	 * <b>Tag name of a on-demand method.</b><br>
	 */
	public static final String ON_DEMAND_TAG = "on-demand";

	/**
	 * <b>Tag name of a on-demand event.</b><br>
	 */
	public static final String ON_DEMAND_EVENT_TAG = "on-demand-event";

	/**
	 * <b>Tag name of a on-demand event source.</b><br>
	 */
	public static final String ON_DEMAND_EVENT_SOURCE_TAG = "on-demand-event-source";

	/**
	 * <b>Tag name of a on-demand event source reference.</b><br>
	 */
	public static final String ON_DEMAND_EVENT_SOURCE_REF_TAG = "on-demand-event-source-ref";

	/**
	 * <b>Name of the subscribable attribute of a property.</b><br>
	 */
	public static final String SUBSCRIBABLE_TAG = "subscribable";

	/**
	 * <b>Tag name of a on-subscription element, under property.</b><br>
	 */
	public static final String ON_SUBSCRIPTION_TAG = "on-subscription";

	/**
	 * <b>Tag name of a subscribed-property-ref element, under on-subscription and on-Unsubscription</b><br>
	 */
	public static final String SUBSCRIBED_PROPERTY_REF_TAG = "subscribed-property-ref";

	/**
	 * <b>Tag name of a notified-property element</b><br>
	 */
	public static final String NOTIFIED_PROPERTY_TAG = "notified-property";

	/**
	 * <b>Tag name of a property-name-ref element, under notified-property</b><br>
	 */
	public static final String PROPERTY_NAME_REF_TAG = "property-name-ref";

	/**
	 * <b>Tag name of a on-subscription event element, under logical event.</b><br>
	 */
	public static final String ON_SUBSCRIPTION_EVENT_TAG = "on-subscription-event";

	/**
	 * <b>Tag name of a on-subscription event source element, under logical event.</b><br>
	 */
	public static final String ON_SUBSCRIPTION_EVENT_SOURCE_TAG = "on-subscription-event-source";

	/**
	 * <b>Name of default on-subscription event source.</b><br>
	 */
	public static final String ON_SUBSCRIPTION_EVENT_SOURCE_NAME = "OnSubscription";

	/**
	 * <b>Tag name of a scheduling-unit element.</b><br>
	 */
	public static final String SCHEDULING_UNIT_TAG = "scheduling-unit";

	/**
	 * <b>Tag name of the events container.</b><br>
	 */
	public static final String EVENTS_TAG = "events";

	/**
	 * <b>Tag name of a logical events container, that holds at least one logical event.</b><br>
	 */
	public static final String LOGICAL_EVENTS_TAG = "logical-events";

	/**
	 * <b>Tag name of a logical event.</b><br>
	 */
	public static final String LOGICAL_EVENT_TAG = "logical-event";

	/**
	 * <b>Tag name of the event sources container.</b><br>
	 */
	public static final String SOURCES_TAG = "sources";

	/**
	 * <b>Tag name of a timing event source.</b><br>
	 */
	public static final String TIMING_EVENT_SOURCE_TAG = "timing-event-source";

	/**
	 * <b>Name of default timing event source.</b><br>
	 */
	public static final String TIMING_EVENT_SOURCE_NAME = "Timing";

	/**
	 * <b>Tag name of a timer event source.</b><br>
	 */
	public static final String TIMER_EVENT_SOURCE_TAG = "timer-event-source";

	/**
	 * <b>Name of default timer event source.</b><br>
	 */
	public static final String TIMER_EVENT_SOURCE_NAME = "Timer";

	/**
	 * <b>Tag name of a custom.</b><br>
	 */
	public static final String CUSTOM_TAG = "custom";

	/**
	 * <b>Tag name of a custom types header.</b><br>
	 */
	public static final String CUSTOM_TYPES_TAG = "custom-types";

	/**
	 * <b>Tag name of a custom event source.</b><br>
	 */
	public static final String CUSTOM_EVENT_SOURCE_TAG = "custom-event-source";

	/**
	 * <b>Name of default custom event source.</b><br>
	 */
	public static final String CUSTOM_EVENT_SOURCE_NAME = "Custom";

	/**
	 * <b>Tag name of the actions container.</b><br>
	 * The actions define the server actions and rt actions.
	 */
	public static final String ACTIONS_TAG = "actions";

	/**
	 * <b>Tag name of a rt action method.</b><br>
	 */
	public static final String RT_ACTION_TAG = "rt-action";

	/**
	 * <b>Tag name of an abstract rt action method.</b><br>
	 */
	public static final String ABSTRACT_RT_ACTION_TAG = "abstract-rt-action";

	/**
	 * <b>Tag name of a get action method.</b><br>
	 */
	public static final String GET_SERVER_ACTION_TAG = "get-server-action";

	/**
	 * <b>Tag name of a set action method.</b><br>
	 */
	public static final String SET_SERVER_ACTION_TAG = "set-server-action";

	/**
	 * <b>Tag name of a data-field-ref element.</b><br>
	 * Reference to a field property.
	 */
	public static final String DATA_FIELD_REF_TAG = "data-field-ref";

	/**
	 * <b>Tag name of a data-field-bit-ref element.</b><br>
	 * Bit reference to a field property.
	 */
	public static final String DATA_FIELD_BIT_REF_TAG = "data-field-bit-ref";

	/**
	 * <b>Tag name of a value-item-ref element.</b><br>
	 * Reference to a user property value item.
	 */
	public static final String VALUE_ITEM_REF_TAG = "value-item-ref";

	/**
	 * <b>Tag name of a rt-action reference delegate.</b><br>
	 */
	public static final String RT_ACTION_REF_TAG = "rt-action-ref";

	/**
	 * <b>Tag name of a server-action reference delegate.</b><br>
	 */
	public static final String SERVER_ACTION_REF_TAG = "server-action-ref";

	/**
	 * <b>Tag name of a logical-event reference delegate.</b><br>
	 */
	public static final String LOGICAL_EVENT_REF_TAG = "logical-event-ref";

	/**
	 * <b>Tag name of a custom constant dim reference.</b><br>
	 */
	public static final String CUSTOM_CONSTANT_DIM_TAG = "custom-constant-dim";

	/**
	 * <b>Tag name of a custom constant dim1 reference.</b><br>
	 */
	public static final String CUSTOM_CONSTANT_DIM1_TAG = "custom-constant-dim1";

	/**
	 * <b>Tag name of a custom constant dim2 reference.</b><br>
	 */
	public static final String CUSTOM_CONSTANT_DIM2_TAG = "custom-constant-dim2";

	/**
	 * <b>Tag name of a state field header.</b><br>
	 */
	public static final String STATE_FIELD_TAG = "state-field";

	/**
	 * <b>Tag name of a state item header.</b><br>
	 */
	public static final String STATE_ITEM_TAG = "state-item";

	/**
	 * <b>Tag name of a state field reference delegate.</b><br>
	 */
	public static final String STATE_FIELD_REF_TAG = "state-field-ref";

	/**
	 * <b>Tag name of a field header.</b><br>
	 */
	public static final String FIELD_TAG = "field";

	/**
	 * <b>Tag name of a triggered event source.</b><br>
	 */
	public static final String TRIGGERED_EVENT_SOURCE_TAG = "triggered-event-source";

	/**
	 * <b>Tag name of an automatic element.</b><br>
	 */
	public static final String AUTOMATIC_TAG = "automatic";

	/**
	 * <b>Tag name of the fields container.</b><br>
	 * The fields define the data of the class.
	 */
	public static final String DATA_TAG = "data";

	/**
	 * <b>Tag name of the device data container.</b><br>
	 * The device-data defines device data fields.
	 */
	public static final String DEVICE_DATA_TAG = "device-data";

	/**
	 * <b>Tag name of the global data elements in class model</b><br>
	 */
	public static final String GLOBAL_DEVICE_DATA_TAG = "global-data";

	/**
	 * <b>Attribute name of visibility.</b><br>
	 */
	public static final String VISIBILITY_ATTR = "visibility";

	/**
	 * <b>Attribute name of data direction.</b><br>
	 */
	public static final String DIRECTION_ATTR = "direction";

	/**
	 * <b>Attribute name of field reference.</b><br>
	 */
	public static final String FIELD_REF_ATTR = "field-name-ref";

	/**
	 * <b>Attribute name of value item reference.</b><br>
	 */
	public static final String VALUE_ITEM_REF_ATTR = "value-item-name-ref";

	/**
	 * <b>Attribute name of server action reference.</b><br>
	 */
	public static final String SERVER_ACTION_REF_ATTR = "server-action-name-ref";

	/**
	 * <b>Attribute name of RT action reference.</b><br>
	 */
	public static final String RT_ACTION_REF_ATTR = "rt-action-name-ref";

	/**
	 * <b>Attribute name of logical event reference.</b><br>
	 */
	public static final String LOGICAL_EVENT_REF_ATTR = "logical-event-name-ref";

	/**
	 * Attribute name for type.
	 */
	public static final String TYPE_ATTR = "type";

	/**
	 * Attribute name for values-check.
	 */
	public static final String VALUES_CHECK_ATTR = "values-check";

	/**
	 * Name of the Server Action backing the status property.
	 */
	public static final String STATUS_PROPERTY_GET_ACTION_NAME = "GetStatus";

	/**
	 * Name suffix of minValue items in user properties.
	 */
	public static final String MIN_VALUE_ITEM_NAME_SUFFIX = "_min";

	/**
	 * Name suffix of maxValue items in user properties.
	 */
	public static final String MAX_VALUE_ITEM_NAME_SUFFIX = "_max";

	/**
	 * Name suffix of unitsValue items in user properties.
	 */
	public static final String UNITS_VALUE_ITEM_NAME_SUFFIX = "_units";

	/**
	 * Maximal number of characters of a class name.
	 */
	public static final int CLASS_NAME_MAX_LENGTH = 20;

	/**
	 * Maximal number of characters of an action name.
	 */
	public static final int ACTION_NAME_LENGTH = 64;

	/**
	 * Maximal number of characters of a property name.
	 */
	public static final int PROPERTY_NAME_LENGTH = 30;

	/**
	 * Maximal number of characters of an event name.
	 */
	public static final int EVENT_NAME_LENGTH = 100;

	/**
	 * Defined visibilities of properties, actions etc.
	 */
	public enum Visibility implements AttributeValue {

		/**
		 * Obsolete property.
		 */
		DEPRECATED("deprecated"),
		/**
		 * Not used by clients.
		 */
		DEVELOPMENT("development"),
		/**
		 * Only for expert only.
		 */
		EXPERT("expert"),
		/**
		 * Intended for clients.
		 */
		OPERATIONAL("operational");

		/**
		 * Visibility string within the XML model file.
		 */
		private final String visibility;

		/**
		 * Creates an enum value.
		 *
		 * @param visibility XML attribute value.
		 */
		private Visibility(String visibility) {
			this.visibility = visibility;
		}

		/**
		 * @see cern.fesa.model.entity.FesaEntity.AttributeValue#equalsValue(java.lang.String)
		 */
		public boolean equalsValue(String otherVisibility) {
			// The comparison is case-sensitive, so "Expert" does not match EXPERT, and null never
			// matches.
			return otherVisibility == null ? false : visibility.equals(otherVisibility);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return visibility;
		}
	}

	/**
	 * Defined transmission directions of PUBLIC fields and their transmission direction.
	 *
	 */
	public enum Direction implements AttributeValue {

		/**
		 * Client command.
		 */
		IN("IN"),
		/**
		 * Input to client.
		 */
		OUT("OUT"),
		/**
		 * Update by both directions.
		 */
		INOUT("INOUT");

		/**
		 * Direction string within the XML model file.
		 */
		private final String direction;

		/**
		 * Creates an enum value.
		 *
		 * @param direction XML attribute value.
		 */
		private Direction(String direction) {
			this.direction = direction;
		}

		/**
		 * @see cern.fesa.model.entity.FesaEntity.AttributeValue#equalsValue(java.lang.String)
		 */
		public boolean equalsValue(String otherDirection) {
			return otherDirection == null ? false : direction.equals(otherDirection);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return direction;
		}
	}

	/**
	 * Defines field types.
	 * <li><b>SCALAR:</b> Deprecated use custom type scalar or builtin type scalar instead.</li>
	 * <li><b>ARRAY:</b> Deprecated use custom type array or builtin type array instead.</li> *
	 */
	public enum FieldType {

		/** Deprecated use custom type scalar or builtin type scalar instead. */
		SCALAR("scalar"),

		/** Deprecated use custom type array or builtin type array instead. */
		ARRAY("array"),

		/** Deprecated use custom type 2D array or builtin type 2D array instead. */
		ARRAY2D("array2D"),

		/** FESA++ fields. */
		BUILTIN_ARRAY(BUILTIN_TYPE_ARRAY_TAG),
		/**
		 * These take their XML names from the tag constants, so renaming a tag constant also
		 * changes the element name these values print.
		 */
		BUILTIN_SCALAR(BUILTIN_TYPE_SCALAR_TAG),
		CUSTOM_ARRAY(CUSTOM_TYPE_ARRAY_TAG),
		CUSTOM_ARRAY2D(CUSTOM_TYPE_ARRAY2D_TAG),
		CUSTOM_SCALAR(CUSTOM_TYPE_SCALAR_TAG),
		FUNCTION(FUNCTION_TAG),
		FUNCTION_LIST(FUNCTION_LIST_TAG);

		/**
		 * Field type string within the XML model file.
		 */
		private final String fieldType;

		/**
		 * Creates an enum value.
		 *
		 * @param fieldType
		 *            XML element name.
		 */
		private FieldType(String fieldType) {
			this.fieldType = fieldType;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return fieldType;
		}
	}

	/**
	 * Predefined states of a state enum. toString yields the tag written in the model, e.g. ON
	 * gives "ON" and CUSTOM_STATE gives "custom-state".
	 */
	public enum StateEnumTag {

		UNKNOWN(UNKNOWN_TAG),
		ON(ON_TAG),
		OFF(OFF_TAG),
		STANDBY(STANDBY_TAG),
		LOCAL(LOCAL_TAG),
		CUSTOM_STATE(CUSTOM_STATE_TAG);

		private final String tag;

		private StateEnumTag(String tag) {
			this.tag = tag;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return tag;
		}
	}

	/**
	 * Values of the FaultSeverity built-in type. toString yields the model value, e.g. CRITICAL
	 * gives "CRITICAL".
	 */
	public enum FaultSeverityValue {

		INFO(INFO_TAG),
		WARNING(WARNING_TAG),
		ERROR(ERROR_TAG),
		CRITICAL(CRITICAL_TAG);

		private final String value;

		private FaultSeverityValue(String value) {
			this.value = value;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Defines implementation types.
	 * <li><b>DEFAULT:</b> the default implementation is used.</li>
	 * <li><b>CUSTOM:</b> the own project code is used.</li>
	 */
	public enum ImplementationType implements AttributeValue {

		/** the default implementation is used. */
		DEFAULT("default"),

		/** the own project code is used. */
		CUSTOM("custom");

		/**
		 * Implementation type string within the XML model file.
		 */
		private final String implementation;

		/**
		 * Creates an enum value.
		 *
		 * @param implementation
		 *            XML type.
		 */
		private ImplementationType(String implementation) {
			this.implementation = implementation;
		}

		/**
		 * @see cern.fesa.model.entity.FesaEntity.AttributeValue#equalsValue(java.lang.String)
		 */
		public boolean equalsValue(String otherType) {
			return otherType == null ? false : implementation.equals(otherType);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return implementation;
		}

		/**
		 * Retrieves the types names as string array.
		 *
		 * @return String array of type names.
		 */
		public static String[] stringList() {
			// Each call builds a new array in declaration order.
			return new String[] { DEFAULT.toString(), CUSTOM.toString() };
		}
	}

	/**
	 * Defines logical event types.
	 */
	public enum LogicalEventType implements AttributeValue {

		/** Generic event source. */
		GENERIC("generic"),

		/** Timing event source. */
		TIMING("timing"),

		/** Timer event source. */
		TIMER("timer"),

		/**
		 * Logical event types for on-demand and on-subscription event sources.
		 */
		ON_DEMAND("on-demand"),

		ON_SUBSCRIPTION("on-subscription"),

		/** Custom event source. */
		CUSTOM("custom");

		/**
		 * Type string within the XML model file.
		 */
		private final String type;

		/**
		 * Creates an enum value.
		 *
		 * @param type
		 *            XML type.
		 */
		private LogicalEventType(String type) {
			this.type = type;
		}

		/**
		 * @see cern.fesa.model.entity.FesaEntity.AttributeValue#equalsValue(java.lang.String)
		 */
		public boolean equalsValue(String otherType) {
			return otherType == null ? false : type.equals(otherType);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return type;
		}

		/**
		 * Retrieves the types names as string array.
		 *
		 * @return String array of type names.
		 */
		public static String[] stringList() {
			// The order follows the declaration, and each call builds a new array, so callers may
			// change the result.
			return new String[] {
					GENERIC.toString(),
					TIMING.toString(),
					TIMER.toString(),
					ON_DEMAND.toString(),
					ON_SUBSCRIPTION.toString(),
					CUSTOM.toString() };
		}
	}

	/**
	 * Defines C++ data types to be used as scalar field data type.
	 * <li><b>BOOL:</b></li>
	 * <li><b>CHAR:</b></li>
	 * <li><b>INT8_T:</b></li>
	 * <li><b>INT16_T:</b></li>
	 * <li><b>INT32_T:</b></li>
	 * <li><b>INT64_T:</b></li>
	 * <li><b>UINT8_T:</b></li>
	 * <li><b>UINT16_T:</b></li>
	 * <li><b>UINT32_T:</b></li>
	 * <li><b>UINT64_T:</b></li>
	 * <li><b>FLOAT:</b></li>
	 * <li><b>DOUBLE:</b></li>
	 */
	public enum ScalarType implements AttributeValue {

		/**
		 * Values must match the data type names used in the model. The list matches ConstantType
		 * except that CHAR stands where ConstantType has STRING.
		 */
		BOOL("bool"),
		CHAR("char"),
		INT8_T("int8_t"),
		INT16_T("int16_t"),
		INT32_T("int32_t"),
		INT64_T("int64_t"),
		UINT8_T("uint8_t"),
		UINT16_T("uint16_t"),
		UINT32_T("uint32_t"),
		UINT64_T("uint64_t"),
		FLOAT("float"),
		DOUBLE("double");

		/** Type string within the XML model file. */
		private final String type;

		/**
		 * Creates an enum value.
		 *
		 * @param type
		 *            XML name.
		 */
		private ScalarType(String type) {
			this.type = type;
		}

		/**
		 * @see cern.fesa.model.entity.FesaEntity.AttributeValue#equalsValue(java.lang.String)
		 */
		public boolean equalsValue(String otherType) {
			return otherType == null ? false : type.equals(otherType);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return type;
		}

		/**
		 * Indicates whether the data type is numeric.
		 *
		 * @param dataType the type name from the field element
		 * @return true if the type is not BOOL or CHAR
		 */
		public static boolean isNumeric(String dataType) {
			// Only "bool" and "char" are rejected. null and any unlisted name, such as "string",
			// count as numeric. Examples: isNumeric("int8_t") is true, isNumeric("bool") is false,
			// isNumeric(null) is true.
			return !BOOL.equalsValue(dataType) && !CHAR.equalsValue(dataType);
		}
	}

	/**
	 * Defines C++ data types to be used for constants.
	 * <li><b>BOOL:</b></li>
	 * <li><b>STRING:</b></li>
	 * <li><b>INT8_T:</b></li>
	 * <li><b>INT16_T:</b></li>
	 * <li><b>INT32_T:</b></li>
	 * <li><b>INT64_T:</b></li>
	 * <li><b>UINT8_T:</b></li>
	 * <li><b>UINT16_T:</b></li>
	 * <li><b>UINT32_T:</b></li>
	 * <li><b>UINT64_T:</b></li>
	 * <li><b>FLOAT:</b></li>
	 * <li><b>DOUBLE:</b></li>
	 */
	public enum ConstantType implements AttributeValue {

		BOOL("bool"),
		STRING("string"),
		INT8_T("int8_t"),
		INT16_T("int16_t"),
		INT32_T("int32_t"),
		INT64_T("int64_t"),
		UINT8_T("uint8_t"),
		UINT16_T("uint16_t"),
		UINT32_T("uint32_t"),
		UINT64_T("uint64_t"),
		FLOAT("float"),
		DOUBLE("double");

		/** Type string within the XML model file. */
		private final String type;

		/**
		 * Creates an enum value.
		 *
		 * @param type
		 *            XML name.
		 */
		private ConstantType(String type) {
			this.type = type;
		}

		/**
		 * @see cern.fesa.model.entity.FesaEntity.AttributeValue#equalsValue(java.lang.String)
		 */
		public boolean equalsValue(String otherType) {
			return otherType == null ? false : type.equals(otherType);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return type;
		}
	}

	/**
	 * Defines field categories of FESA fields. <li><b>AQUISITION_FIELD:</b> contains data produced during each device
	 * cycle.</li> <li><b>SETTING_FIELD:</b> is only modified by user or operation requests.</li>
	 */
	public enum FieldCategory implements AttributeValue {

		/**
		 * Contains data produced during each device cycle.
		 */
		AQUISITION_FIELD("acquisition"),

		/** Only modified by client requests. */
		SETTING_FIELD("setting"),

		/** Contains configuration data. */
		CONFIGURATION_FIELD("configuration");

		/** Category string within the XML model file. */
		private final String category;

		/**
		 * Creates an enum value.
		 *
		 * @param category
		 *            XML attribute value.
		 */
		private FieldCategory(String category) {
			this.category = category;
		}

		/**
		 * Gets field categories.
		 *
		 * @param category
		 *            Field category of String type.
		 */
		public static FieldCategory getValue(String category) {
			for (FieldCategory f : FieldCategory.values()) {
				if (f.toString().equals(category))
					return f;
			}
			// The lookup is exact and case-sensitive against the XML value: "setting" gives
			// SETTING_FIELD, but "Setting" throws. null also throws, since no value equals it. The
			// exception carries no message.
			throw new IllegalArgumentException();
		}

		/**
		 * Equals.
		 *
		 * @param otherCategory
		 */
		@Override
		public boolean equalsValue(String otherCategory) {
			return otherCategory == null ? false : category.equals(otherCategory);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return category;
		}
	}

	/**
	 * Defines property categories. <li><b>AQUISITION:</b></li> <li><b>SETTING:</b></li> <li><b>GSI_AQUISITION:</b></li>
	 * <li><b>GSI_SETTING:</b></li>
	 */
	public enum PropertyCategory implements AttributeValue {

		/**
		 * These literals repeat ACQUISITION_PROPERTY_TAG, SETTING_PROPERTY_TAG,
		 * GSI_ACQUISITION_PROPERTY_TAG and GSI_SETTING_PROPERTY_TAG, so a change to one must be
		 * made to the other.
		 */
		AQUISITION("acquisition-property"),
		SETTING("setting-property"),
		GSI_ACQUISITION("GSI-Acquisition-Property"),
		GSI_SETTING("GSI-Setting-Property");

		/** Property string within the model file. */
		private final String type;

		/**
		 * Creates an enum value.
		 *
		 * @param category
		 *            XML attribute value.
		 */
		private PropertyCategory(String category) {
			type = category;
		}

		/**
		 * Gets property categories.
		 *
		 * @param type
		 *            Property category of String type.
		 */
		public static PropertyCategory getValue(String type) {
			for (PropertyCategory p : PropertyCategory.values()) {
				if (p.equalsValue(type)) {
					return p;
				}
			}
			throw new IllegalArgumentException();
		}

		/**
		 * Equals.
		 *
		 * @param otherType
		 */
		@Override
		public boolean equalsValue(String otherType) {
			return otherType == null ? false : type.equals(otherType);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return type;
		}
	}

	/**
	 * @param xmlDocument the class design document
	 */
	public DesignClass(Document xmlDocument) {
		super(xmlDocument);
	}

	/**
	 * Retrieves the class information header.
	 *
	 * @see FesaEntity#getHeader()
	 */
	@Override
	public Header getHeader() throws FesaException {
		// The information element is required.
		Element headerRoot = getSingleElement(XPATH_INFORMATION);
		if (headerRoot != null) {
			return new DesignClassHeader(headerRoot);
		} else {
			// Throws rather than returning null, so callers of getHeader never receive null.
			throw new FesaXmlException("Could not extract class information", this.xmlDocument);
		}
	}

	/**
	 * XPATH to information node.
	 */
	static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/" + INFORMATION_TAG;

	/**
	 * XPATH to all relationships (direct and indirect) of this class.
	 */
	static final String XPATH_RELATIONSHIP = "/" + ROOT_TAG + "/relationship/*";

	/**
	 * XPATH to associations.
	 */
	static final String XPATH_ASSOCIATION = "/" + ROOT_TAG + "/relationship/" + ASSOCIATION_TAG;

	/**
	 * XPATH to compositions.
	 */
	static final String XPATH_COMPOSITION = "/" + ROOT_TAG + "/relationship/" + COMPOSITION_TAG;

	/**
	 * XPATH to direct inheritances.
	 */
	static final String XPATH_INHERITANCE = "/" + ROOT_TAG + "/relationship/" + INHERITANCE_TAG;

	/**
	 * @return all directly inherited, associated or composed classes, empty if no relationships exist.
	 * @throws FesaException.
	 */
	public List<DesignClassHeader> getRelationships() throws FesaException {
		List<Element> relationshipNodes = getElements(XPATH_RELATIONSHIP);
		// Sized to the node count; one header is built per relationship element.
		List<DesignClassHeader> relations = new ArrayList<DesignClassHeader>(relationshipNodes.size());
		for (Element e : relationshipNodes) {
			relations.add(new DesignClassHeader(e));
		}
		return relations;
	}

	/**
	 * @return the directly inherited class or null if no inheritance exists.
	 * @throws FesaException
	 */
	public DesignClassHeader getInheritance() throws FesaException {
		// Returns null when there is no inheritance element.
		Element inheritance = getSingleElement(XPATH_INHERITANCE);
		if (inheritance != null) {
			return new DesignClassHeader(inheritance);
		}
		return null;
	}

	/**
	 * @return all directly associated classes.
	 * @throws FesaException
	 */
	public List<DesignClassHeader> getAssociations() throws FesaException {
		List<Element> associationNodes = getElements(XPATH_ASSOCIATION);
		List<DesignClassHeader> associations = new ArrayList<DesignClassHeader>(associationNodes.size());
		for (Element e : associationNodes) {
			associations.add(new DesignClassHeader(e));
		}
		return associations;
	}

	/**
	 * @return all directly composed classes.
	 * @throws FesaException
	 */
	public List<DesignClassHeader> getCompositions() throws FesaException {
		List<Element> compositionNodes = getElements(XPATH_COMPOSITION);
		List<DesignClassHeader> compositions = new ArrayList<DesignClassHeader>(compositionNodes.size());
		for (Element e : compositionNodes) {
			compositions.add(new DesignClassHeader(e));
		}
		return compositions;
	}

	/**
	 * Selects every child of actions whatever its kind: rt-action, abstract-rt-action,
	 * set-server-action, get-server-action.
	 */
	static final String XPATH_ACTION = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/*";

	/**
	 * List of all action definition names.
	 *
	 * @return
	 * @throws FesaException
	 */
	public SortedSet<String> getActionNames() throws FesaException {
		return getNameAttributes(XPATH_ACTION);
	}

	/**
	 * List of all action definition elements.
	 *
	 * @return
	 * @throws FesaException
	 */
	public List<Element> getActionElements() throws FesaException {
		return getElements(XPATH_ACTION);
	}

	/**
	 * XPATH to all server actions of type set.
	 */
	static final String XPATH_SET_SERVER_ACTION = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/" + SET_SERVER_ACTION_TAG;

	/**
	 * Names of set-server-action elements only; get-server-action names are not included.
	 */
	public SortedSet<String> getSetActionNames() throws FesaException {
		return getNameAttributes(XPATH_SET_SERVER_ACTION);
	}

	public List<Element> getCustomServerActionElements() throws FesaException {
		List<Element> customServerActions = new ArrayList<Element>();
		List<Element> actions = getActionElements();
		for (Element action : actions) {
			// Any child of actions qualifies, including rt-actions whose implementation is custom.
			// This is wider than getCustomServerActionNames, which looks only at set and get
			// server actions. An action without the attribute is excluded because the missing
			// attribute never equals "custom".
			if (action.getAttribute(IMPLEMENTATION_TAG).equals(ImplementationType.CUSTOM.toString())) {
				customServerActions.add(action);
			}
		}
		return customServerActions;
	}

	/**
	 * Retrieves the action element if it is defined within this class.
	 *
	 * @param name to look for.
	 * @return action if found within this class, or null if not contained.
	 * @throws FesaException
	 */
	public Element getActionByName(String name) throws FesaException {
		// Returns the first element with that name from getActionElements, or null. The match is
		// case-sensitive.
		for (Element e : getActionElements()) {
			if (e.getAttribute("name").equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * XPATH to all RT actions.
	 */
	static final String XPATH_RT_ACTION = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/" + RT_ACTION_TAG;

	/**
	 * Names of rt-action elements only; abstract-rt-action names are not included.
	 */
	public SortedSet<String> getRTActionNames() throws FesaException {
		return getNameAttributes(XPATH_RT_ACTION);
	}

	/**
	 * List all RT actions in this class.
	 *
	 * @return RT action elements.
	 * @throws FesaException
	 */
	public List<Element> getRTActionElements() throws FesaException {
		return getElements(XPATH_RT_ACTION);
	}

	/**
	 * XPATH to all server actions of type get.
	 */
	static final String XPATH_GET_SERVER_ACTION = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/" + GET_SERVER_ACTION_TAG;

	/**
	 * XPATH to all event source.
	 */
	static final String XPATH_EVENT_SOURCE = "/" + ROOT_TAG + "/" + EVENTS_TAG + "/" + SOURCES_TAG + "/*["
			+ "contains(name(), 'event-source')" + "]";

	/**
	 * XPATH to all custom event sources.
	 */
	static final String XPATH_CUSTOM_EVENT_SOURCE = "/" + ROOT_TAG + "/" + EVENTS_TAG + "/" + SOURCES_TAG + "/" + CUSTOM_EVENT_SOURCE_TAG;

	/**
	 * XPATH to all custom events.
	 */
	static final String XPATH_CUSTOM_EVENT = XPATH_CUSTOM_EVENT_SOURCE + "/custom-event";

	/**
	 * @return all event sources
	 * @throws FesaException
	 */
	public List<Element> getEventSourceElements() throws FesaException {
		// Selects every child of sources whose tag contains "event-source", e.g.
		// timing-event-source, custom-event-source and on-demand-event-source.
		return getElements(XPATH_EVENT_SOURCE);
	}

	/**
	 * Retrieves the event source element if it is defined within this class.
	 *
	 * @param name to look for.
	 * @return event source if found within this class, or null if not contained.
	 * @throws FesaException
	 */
	public Element getEventSourceByName(String name) throws FesaException {
		// Returns the first event source with that name, or null. The match is case-sensitive.
		for (Element e : getEventSourceElements()) {
			if (e.getAttribute("name").equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Retrieves the custom event source elements.
	 *
	 * @return all custom event sources
	 * @throws FesaException
	 */
	public List<Element> getCustomEventSourceElements() throws FesaException {
		return getElements(XPATH_CUSTOM_EVENT_SOURCE);
	}

	/**
	 * Retrieves the custom event source names.
	 *
	 * @return all custom event source names.
	 * @throws FesaException
	 */
	public SortedSet<String> getCustomEventSourceNames() throws FesaException {
		return getNameAttributes(XPATH_CUSTOM_EVENT_SOURCE);
	}

	/**
	 * checks if the event source is multi-threaded.
	 *
	 * @param event custom event source
	 * @return true if the event source is multi-threaded.
	 * @throws FesaException
	 */
	public boolean isMultiThreadedEventSource(Element event) throws FesaException {
		// The presence of a multi-threading child decides alone; its content is not read.
		if(XmlUtils.getFirstChildElement(event, MULTITHREADED_TAG) != null)
			return true;

		return false;
	}
	/**
	 * Retrieves the custom event elements.
	 *
	 * @return all custom event elements
	 * @throws FesaException
	 */
	public List<Element> getCustomEventElements() throws FesaException {
		return getElements(XPATH_CUSTOM_EVENT);
	}

	/**
	 * XPATH to all custom types.
	 */
	static final String XPATH_CUSTOM_TYPE = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/*";

	/**
	 * Names of every direct child of custom-types: enums, state enums, bit enums, structs and
	 * constants.
	 */
	public SortedSet<String> getCustomTypeNames() throws FesaException {
		return getNameAttributes(XPATH_CUSTOM_TYPE);
	}

	/**
	 * Only set-server-action and get-server-action elements are searched. The get names are added
	 * into the set returned for the set actions, so a name present in both appears once.
	 */
	public SortedSet<String> getCustomServerActionNames() throws FesaException {
		// XPath predicate selecting actions with custom implementation
		String customFilter = "[@implementation='" + ImplementationType.CUSTOM.toString() + "']";
		String customServerActionXPath = XPATH_SET_SERVER_ACTION + customFilter;
		SortedSet<String> actions = getNameAttributes(customServerActionXPath);
		customServerActionXPath = XPATH_GET_SERVER_ACTION + customFilter;
		actions.addAll(getNameAttributes(customServerActionXPath));
		return actions;
	}

	/**
	 * Matches elements exactly three levels below data, e.g. data/device-data/setting/field. The
	 * name test takes field, state-field and any other element whose tag contains "field".
	 */
	static final String XPATH_FIELD = "/" + ROOT_TAG + "/" + DATA_TAG + "/*/*/*[" + "contains(name(), 'field')" + "]";

	/**
	 * Selects every child of hw-address under device-data configuration, whatever its tag.
	 */
	static final String XPATH_HWD_ADDRESS_FIELD = "/" + ROOT_TAG + "/" + DATA_TAG + "/" + DEVICE_DATA_TAG + "/" + CONFIGURATION_TAG +"/hw-address/*";

	/**
	 * @return all field elements
	 * @throws FesaException
	 */
	public List<Element> getFieldElements() throws FesaException {
		return getElements(XPATH_FIELD);
	}

	/**
	 * @return all eligible hwd address field elements
	 * @throws FesaException
	 */
	public List<Element> getHwdAddressFieldElements() throws FesaException {
		return getElements(XPATH_HWD_ADDRESS_FIELD);
	}

	/**
	 * @return all custom type definition elements
	 * @throws FesaException
	 */
	public List<Element> getCustomTypeElements() throws FesaException {
		return getElements(XPATH_CUSTOM_TYPE);
	}

	/**
	 * XPATH to custom constants
	 */
	static final String XPATH_CUSTOM_CONSTANTS = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + CONSTANT_TAG;

	/**
	 * Returns all custom constant elements
	 * @return constants
	 * @throws FesaException
	 */
	public List<Element> getCustomConstants() throws FesaException {
		return getElements(XPATH_CUSTOM_CONSTANTS);
	}

	/**
	 * Returns all custom constant names
	 * @return constant names
	 * @throws FesaException
	 */
	public List<String> getCustomConstantNames() throws FesaException {
		// Keeps document order and duplicates, unlike the getters returning a SortedSet.
		return getCustomConstants().stream().map(e -> e.getAttribute("name")).collect(Collectors.toList());
	}

	/**
	 * XPATH to logical events.
	 */
	static final String XPATH_LOGICAL_EVENT = "/" + ROOT_TAG + "/" + EVENTS_TAG + "/" + LOGICAL_EVENTS_TAG + "/"
			+ LOGICAL_EVENT_TAG;

	/**
	 * @return all logical events elements
	 * @throws FesaException
	 */
	public List<Element> getLogicalEventElements() throws FesaException {
		return getElements(XPATH_LOGICAL_EVENT);
	}

	/**
	 * List of all logical event names.
	 *
	 * @return logical event names
	 * @throws FesaException
	 */
	public SortedSet<String> getLogicalEventNames() throws FesaException {
		return getNameAttributes(XPATH_LOGICAL_EVENT);
	}

	/**
	 * XPATH to all on-demands.
	 */
	static final String XPATH_ON_DEMAND_EVENT = "/" + ROOT_TAG + "/" + EVENTS_TAG + "/" + SOURCES_TAG + "/" + ON_DEMAND_EVENT_SOURCE_TAG;

	/**
	 * Retrieves the event source names that are used as on demand event sources.
	 *
	 * @return event source names, empty if they cannot be read
	 */
	public SortedSet<String> getOnDemandEventNames() {
		// Any FesaException is swallowed, so callers cannot tell a read failure from having no
		// on-demand sources. Collections.emptySortedSet is immutable, so adding to that result
		// throws UnsupportedOperationException.
		try {
			return getNameAttributes(XPATH_ON_DEMAND_EVENT);
		} catch (FesaException e) {
		}
		return Collections.emptySortedSet();
	}

	/**
	 * XPATH to scheduling units.
	 */
	static final String XPATH_SCHEDULING_UNIT = "/" + ROOT_TAG + "/" + SCHEDULING_UNIT_TAG + "s/" + SCHEDULING_UNIT_TAG;

	/**
	 * @return all scheduling units
	 * @throws FesaException
	 */
	public List<Element> getSchedulingUnits() throws FesaException {
		// The container tag is formed by appending "s", giving scheduling-units/scheduling-unit.
		return getElements(XPATH_SCHEDULING_UNIT);
	}

	/**
	 * List of all scheduling unit names.
	 *
	 * @return scheduling unit names
	 * @throws FesaException
	 */
	public SortedSet<String> getSchedulingUnitNames() throws FesaException {
		return getNameAttributes(XPATH_SCHEDULING_UNIT);
	}

	/**
	 * XPATH to all enums and state enums.
	 */
	static final String XPATH_ENUM = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + ENUM_TAG + " | /" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/"
			+ STATE_ENUM_TAG;

	/**
	 * XPATH to enum item elements.
	 */
	static final String XPATH_ENUM_ITEM = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + ENUM_TAG + "/" + ITEM_TAG;

	/**
	 * XPATH to custom state enum items.
	 */
	static final String XPATH_STATE_ENUM_CUSTOM_STATE = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + STATE_ENUM_TAG + "/" + CUSTOM_STATE_TAG;

	/**
	 * XPATH to all structs.
	 */
	static final String XPATH_STRUCT = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + STRUCT_TAG;

	/**
	 * XPATH to struct item elements.
	 */
	static final String XPATH_STRUCT_ITEM = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + STRUCT_TAG + "/" + STRUCT_ITEM_TAG;

	/**
	 * XPATH to all state enums.
	 */
	static final String XPATH_STATE_ENUM = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + STATE_ENUM_TAG;

	/**
	 * XPATH to all bits enums.
	 */
	static final String XPATH_BIT_ENUM = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + BIT_ENUM_16BITS_TAG + " | /" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/"
			+ BIT_ENUM_32BITS_TAG;

	/**
	 * All enum symbols.
	 *
	 * @return all item elements of all enums.
	 * @throws FesaException
	 */
	public List<Element> getEnumItemElements() throws FesaException {
		// Only items of plain enums. Custom states of state enums come from
		// getStateEnumCustomStateElements.
		return getElements(XPATH_ENUM_ITEM);
	}

	/**
	 * All custom states of state enums.
	 *
	 * @return all custom-state elements of all state enums.
	 * @throws FesaException
	 */
	public List<Element> getStateEnumCustomStateElements() throws FesaException {
		return getElements(XPATH_STATE_ENUM_CUSTOM_STATE);
	}

	/**
	 * All struct items.
	 *
	 * @return all struct-item elements of all structs.
	 * @throws FesaException
	 */
	public List<Element> getStructItemElements() throws FesaException {
		return getElements(XPATH_STRUCT_ITEM);
	}

	/**
	 * List of struct names.
	 *
	 * @return struct names
	 * @throws FesaException
	 */
	public List<String> getStructNames() throws FesaException {
		// Same as getCustomConstantNames: document order, duplicates kept.
		return getElements(XPATH_STRUCT).stream().map(e -> e.getAttribute("name")).collect(Collectors.toList());
	}

	/**
	 * XPATH to all properties.
	 */
	static final String XPATH_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*" + "/" + "*";

	/**
	 * XPATH to all setting properties.
	 */
	static final String XPATH_SETTING_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/" + SETTING_TAG + "/" + SETTING_PROPERTY_TAG;

	/**
	 * XPATH to all command properties.
	 */
	static final String XPATH_COMMAND_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/" + SETTING_TAG + "/" + COMMAND_PROPERTY_TAG;

	/**
	 * XPATH to all acquisition properties.
	 */
	static final String XPATH_ACQUISITION_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/" + ACQUISITION_TAG + "/" + ACQUISITION_PROPERTY_TAG;

	/**
	 * XPATH to all user properties.
	 */
	static final String XPATH_USER_PROPERTY = XPATH_SETTING_PROPERTY + " | " + XPATH_COMMAND_PROPERTY + " | " + XPATH_ACQUISITION_PROPERTY;

	/**
	 * XPATH to all GSI setting properties.
	 */
	static final String XPATH_GSI_SETTING_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/" + SETTING_TAG + "/" + GSI_SETTING_PROPERTY_TAG;

	/**
	 * XPATH to all GSI acquisition properties.
	 */
	static final String XPATH_GSI_ACQUISITION_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/" + ACQUISITION_TAG + "/" + GSI_ACQUISITION_PROPERTY_TAG;

	/**
	 * XPATH to all property items.
	 */
	static final String XPATH_ITEM = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[" + "contains(name(), 'item')" + "]";

	/**
	 *
	 * @return all property elements
	 * @throws FesaException
	 */
	public List<Element> getPropertyElements() throws FesaException {
		return getElements(XPATH_PROPERTY);
	}

	/**
	 * List of all property names.
	 *
	 * @return
	 * @throws FesaException
	 */
	public SortedSet<String> getPropertyNames() throws FesaException {
		return getNameAttributes(XPATH_PROPERTY);
	}

	/**
	 * Retrieves the property element. if it is defined within this class.
	 *
	 * @param name to look for.
	 * @return property if found within this class, or null if not contained.
	 * @throws FesaException
	 */
	public Element getPropertyByName(String name) throws FesaException {
		// Returns the first property with that name, or null. The match is case-sensitive.
		for (Element e : getPropertyElements()) {
			if (e.getAttribute("name").equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * List of all user property names.
	 *
	 * @return
	 * @throws FesaException
	 */
	public SortedSet<String> getUserPropertyNames() throws FesaException {
		return getNameAttributes(XPATH_USER_PROPERTY);
	}

	/**
	 * Setting property element of the interface.
	 *
	 * @return Setting Property
	 * @throws FesaException
	 */
	public List<Element> getSettingPropertyElements() throws FesaException {
		return getElements(XPATH_SETTING_PROPERTY);
	}

	/**
	 * GSI Setting property element of the interface.
	 *
	 * @return GSI Setting Property
	 * @throws FesaException
	 */
	public List<Element> getGSISettingPropertyElements() throws FesaException {
		return getElements(XPATH_GSI_SETTING_PROPERTY);
	}

	/**
	 * Command property element of the interface.
	 *
	 * @return Command Property
	 * @throws FesaException
	 */
	public List<Element> getCommandPropertyElements() throws FesaException {
		return getElements(XPATH_COMMAND_PROPERTY);
	}

	/**
	 *
	 * @return Acquisition Property
	 * @throws FesaException
	 */
	public List<Element> getAcquisitionPropertyElements() throws FesaException {
		return getElements(XPATH_ACQUISITION_PROPERTY);
	}

	/**
	 *
	 * @return GSI Acquisition Property
	 * @throws FesaException
	 */
	public List<Element> getGSIAcquisitionPropertyElements() throws FesaException {
		return getElements(XPATH_GSI_ACQUISITION_PROPERTY);
	}

	/**
	 * List of all subscribable user property names.
	 * Subscribable user properties means only AcquisitionProperty or SettingProperty
	 *
	 * @return unsorted list of subscribable user property names.
	 * @throws FesaException
	 */

	public List<String> getSubscribableProperties() throws FesaException {
		// Each entry is qualified by the class name, e.g. class "PowerSupply" with property
		// "Acquisition" gives "PowerSupply::Acquisition". Acquisition names come first, then all
		// setting names. Command and GSI properties are never included.
		List<String> properties = new ArrayList<String>();
		// Acquisition Properties are subscribable only if their subscribable attribute is set to true
		for(Element e : getAcquisitionPropertyElements()){
			// DOM getAttribute returns an empty string for a missing attribute, so acquisition
			// properties without subscribable are left out. The comparison is exact and
			// case-sensitive, so "TRUE" does not count.
			if(e.getAttribute(SUBSCRIBABLE_TAG).equals("true"))
				properties.add(getName()+"::"+e.getAttribute("name"));
		}
		// All SettingProperty are subscribable
		for(Element e : getSettingPropertyElements()){
			properties.add(getName()+"::"+e.getAttribute("name"));
		}

		return properties;
	}
	/**
	 * Item element of the interface.
	 *
	 * @return Item
	 * @throws FesaException
	 */
	public List<Element> getItemElements() throws FesaException {
		return getElements(XPATH_ITEM);
	}

	/**
	 * XPATH to all value items.
	 */
	static final String XPATH_VALUE_ITEM = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/" + VALUE_ITEM_TAG + "";

	/**
	 * @return all value items of all properties.
	 * @throws FesaException
	 */
	public List<Element> getValueItemElements() throws FesaException {
		return getElements(XPATH_VALUE_ITEM);
	}

	/**
	 * List of all enum names.
	 *
	 * @return
	 * @throws FesaException
	 */
	public SortedSet<String> getEnumNames() throws FesaException {
		// XPATH_ENUM is a union of enum and state-enum, so state enum names are included. Bit
		// enums are not; getBitEnumNames covers them.
		return getNameAttributes(XPATH_ENUM);
	}

	/**
	 * List of all state enum names.
	 *
	 * @return STATE enums
	 * @throws FesaException
	 */
	public SortedSet<String> getStateEnumNames() throws FesaException {
		return getNameAttributes(XPATH_STATE_ENUM);
	}

	/**
	 * List of all bits enum names.
	 *
	 * @return BIT enums
	 * @throws FesaException
	 */
	public SortedSet<String> getBitEnumNames() throws FesaException {
		return getNameAttributes(XPATH_BIT_ENUM);
	}

	/**
	 * XPATH to get all references to a server action.
	 */
	static final String XPATH_REFERENCED_SERVER_ACTION = "//*[@" + SERVER_ACTION_REF_ATTR + "='${serverActionName}']";

	/**
	 * Retrieves the name of property that is filtered by a given server action reference.
	 *
	 * @param serverActionName to query.
	 * @return Name of referencing property, null if not used.
	 * @throws FesaException
	 */
	public String getFilteredPropertyNameReferencingServerAction(String serverActionName) throws FesaException {
		// The map key must equal the placeholder name in XPATH_REFERENCED_SERVER_ACTION; the
		// action name is spliced between single quotes in the query.
		Map<String, String> serverAction = Collections.singletonMap("serverActionName", serverActionName);
		String xPath = StringUtils.replaceParameters(XPATH_REFERENCED_SERVER_ACTION, serverAction);
		Node ref = getSingleNode(xPath);
		if (ref != null) {
			// The reference is expected two levels below its property, as in
			// setting-property/get-action/server-action-ref, so the grandparent is taken as the
			// property. Only the one node from getSingleNode is examined, so when several
			// properties refer to the same action only that one is checked. A grandparent that is
			// not an Element, such as the Document node, gives null.
			Node n = ref.getParentNode().getParentNode();
			if (n instanceof Element) {
				Element property = (Element) n;
				// getElementsByTagName searches all descendants, not only direct children, so a
				// filter-item nested anywhere inside the property counts. A property without any
				// filter-item yields null even though it does reference the action.
				if (property.getElementsByTagName(FILTER_ITEM_TAG).getLength() > 0)
					return property.getAttribute("name");
			}
		}
		return null;
	}

	/**
	 * Changes the name of all references to a given server action in properties.
	 *
	 * @param oldActionName to be replaced.
	 * @param newActionName that is the replacement.
	 * @throws FesaException
	 */
	public void renameServerActionRefs(String oldActionName, String newActionName) throws FesaException {
		Map<String, String> serverAction = Collections.singletonMap("serverActionName", oldActionName);
		String xPath = StringUtils.replaceParameters(XPATH_REFERENCED_SERVER_ACTION, serverAction);
		// The query starts with "//", so references are rewritten anywhere in the document, not
		// only under properties. The DOM is changed in place, and the action's own name attribute
		// is left for the caller. No matches means no change.
		List<Element> refs = getElements(xPath);
		for (Element ref : refs) {
			ref.setAttribute(SERVER_ACTION_REF_ATTR, newActionName);
		}
	}

	/**
	 * XPATH to get all RT action references.
	 */
	static final String XPATH_REFERENCED_RT_ACTION = "//*[@" + RT_ACTION_REF_ATTR + "='${rtActionName}']";

	/**
	 * Changes the name of all references to a given RT action in events.
	 *
	 * @param oldActionName to be replaced.
	 * @param newActionName that is the replacement.
	 * @throws FesaException
	 */
	public void renameRtActionRefs(String oldActionName, String newActionName) throws FesaException {
		Map<String, String> rtAction = Collections.singletonMap("rtActionName", oldActionName);
		String xPath = StringUtils.replaceParameters(XPATH_REFERENCED_RT_ACTION, rtAction);
		// As with server actions, every element in the document carrying the old RT action name
		// reference is rewritten in place. The key must match the ${rtActionName} placeholder.
		List<Element> refs = getElements(xPath);
		for (Element ref : refs) {
			ref.setAttribute(RT_ACTION_REF_ATTR, newActionName);
		}
	}

	/**
	 * XPATH to all subsets.
	 */
	public static final String XPATH_SUBSETS = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/subset-interfaces/"+ DesignClass.SUBSET_TAG;

	/**
	 * XPATH_SUBSETS reads this value before its declaration. That works only because it is a
	 * compile-time constant, whose value is inlined, and because the reference is qualified as
	 * DesignClass.SUBSET_TAG, which avoids the illegal-forward-reference error a bare name would
	 * raise. If it stopped being a constant, the qualified read during class initialization would
	 * see null, and the path would end in "subset-interfaces/null".
	 */
	public static final String SUBSET_TAG = "subset";

	/**
	 * List of all subset names.
	 *
	 * @return All subset names
	 * @throws FesaException
	 */
	public SortedSet<String> getSubsetNames() throws FesaException {
		return getNameAttributes(XPATH_SUBSETS);
	}

	/**
	 * XPATH to getting deviceInterfaceProperty
	 */
	static final String XPATH_DEVICEINTERFACE_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/" + DEVICE_INTERFACE_TAG + "/*/*";

	/**
	 * @return property elements defined under device-interface
	 *
	 * @throws FesaException
	 */
	public List<Element> getDeviceInterfacePropertyElements() throws FesaException {
		// Only device-interface is searched. Properties under global-interface and subsets are not
		// included.
		return getElements(XPATH_DEVICEINTERFACE_PROPERTY);
	}

	/**
	 * XPATH to get notified properties
	 */
	static final String XPATH_NOTIFIED_PROPERTIES = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/*"+"/"+ NOTIFIED_PROPERTY_TAG;

	/**
	 * @return property elements defined under action=>notified-properties
	 *
	 * @throws FesaException
	 */
	public List<Element> getNotifiedPropertyElements() throws FesaException {
		// notified-property must be a direct child of an action to be found.
		return getElements(XPATH_NOTIFIED_PROPERTIES);
	}

	/** uint data type prefix. */
	public static final String UINT_PREFIX = "uint";

	/** uint8_t data type name. */
	public static final String UINT8_TAG = "uint8_t";

	/** uint16_t data type name. */
	public static final String UINT16_TAG = "uint16_t";

	/** uint32_t data type name. */
	public static final String UINT32_TAG = "uint32_t";

	/** uint64_t data type name. */
	public static final String UINT64_TAG = "uint64_t";

	/** int16_t data type name. */
	public static final String INT16_TAG = "int16_t";

	/** int32_t data type name. */
	public static final String INT32_TAG = "int32_t";

	/** int64_t data type name. */
	public static final String INT64_TAG = "int64_t";


	/** The prefix of every generated get. */
	public static final String GET_PREFIX = "Get";

	/** The prefix of every generated set. */
	public static final String SET_PREFIX = "Set";

	/** The suffix of every generated property. */
	public static final String PROPERTY_EXTENSION = "-property";


	/**
	 * Items whose tag contains "custom-topic-item" are excluded here only; the array and 2D-array
	 * item paths below do not exclude them.
	 */
	static final String XPATH_CUSTOM_TYPE_SCALAR_ITEM_REF = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[not(contains(name(), 'custom-topic-item')) and contains(name(), 'item')]/" + CUSTOM_TYPE_SCALAR_TAG;

	static final String XPATH_CUSTOM_TYPE_ARRAY_ITEM_REF = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[" + "contains(name(), 'item')" + "]/" + CUSTOM_TYPE_ARRAY_TAG;

	static final String XPATH_CUSTOM_TYPE_ARRAY2D_ITEM_REF = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[" + "contains(name(), 'item')" + "]/" + CUSTOM_TYPE_ARRAY2D_TAG;

	/**
	 * Like XPATH_FIELD, this accepts any element whose tag contains "field". The array and
	 * 2D-array paths below accept only the plain field element.
	 */
	static final String XPATH_CUSTOM_TYPE_SCALAR_FIELD_REF = "/" + ROOT_TAG + "/" + DATA_TAG + "/*/*/*[" + "contains(name(), 'field')" + "]/" + CUSTOM_TYPE_SCALAR_TAG;

	static final String XPATH_CUSTOM_TYPE_ARRAY_FIELD_REF = "/" + ROOT_TAG + "/" + DATA_TAG + "/*/*/field" + "/" + CUSTOM_TYPE_ARRAY_TAG;

	static final String XPATH_CUSTOM_TYPE_ARRAY2D_FIELD_REF = "/" + ROOT_TAG + "/" + DATA_TAG + "/*/*/field" + "/" + CUSTOM_TYPE_ARRAY2D_TAG;

	/**
	 * Constant references sit one level deeper than the item, inside its type element, e.g.
	 * value-item/custom-type-array/custom-constant-dim.
	 */
	static final String XPATH_CONSTANT_DIM_ITEM_REF = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[" + "contains(name(), 'item')" + "]/*" + "/" + CUSTOM_CONSTANT_DIM_TAG;

	static final String XPATH_CONSTANT_DIM1_ITEM_REF = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[" + "contains(name(), 'item')" + "]/*" + "/" + CUSTOM_CONSTANT_DIM1_TAG;

	static final String XPATH_CONSTANT_DIM2_ITEM_REF = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[" + "contains(name(), 'item')" + "]/*" + "/" + CUSTOM_CONSTANT_DIM2_TAG;

	static final String XPATH_CONSTANT_NUMBER_OF_POINTS_ITEM_REF = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[" + "contains(name(), 'item')" + "]/*" + "/" + CUSTOM_CONSTANT_NUMBER_OF_POINTS_TAG;

	static final String XPATH_CONSTANT_NUMBER_OF_FUNCTIONS_ITEM_REF = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[" + "contains(name(), 'item')" + "]/*" + "/"+ CUSTOM_CONSTANT_NUMBER_OF_FUNCTIONS_TAG;

	/**
	 * Unlike the dimension references, constant-ref is a direct child of the item.
	 */
	static final String XPATH_CONSTANT_ITEM_REF = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[" + "contains(name(), 'item')" + "]/" + CONSTANT_REF_TAG;

	/**
	 * Only plain field elements are searched, and the constant reference must sit inside the
	 * field's type element, e.g. field/custom-type-array/custom-constant-dim.
	 */
	static final String XPATH_CONSTANT_DIM_FIELD_REF = "/" + ROOT_TAG + "/" + DATA_TAG + "/*/*/" + FIELD_TAG + "/*" + "/"+ CUSTOM_CONSTANT_DIM_TAG ;

	static final String XPATH_CONSTANT_DIM1_FIELD_REF = "/" + ROOT_TAG + "/" + DATA_TAG + "/*/*/" + FIELD_TAG + "/*" + "/"+ CUSTOM_CONSTANT_DIM1_TAG ;

	static final String XPATH_CONSTANT_DIM2_FIELD_REF = "/" + ROOT_TAG + "/" + DATA_TAG + "/*/*/" + FIELD_TAG + "/*" + "/"+ CUSTOM_CONSTANT_DIM2_TAG ;

	static final String XPATH_CONSTANT_NUMBER_OF_POINTS_FIELD_REF = "/" + ROOT_TAG + "/" + DATA_TAG + "/*/*/" + FIELD_TAG + "/*" + "/"+ CUSTOM_CONSTANT_NUMBER_OF_POINTS_TAG ;

	static final String XPATH_CONSTANT_NUMBER_OF_FUNCTIONS_FIELD_REF = "/" + ROOT_TAG + "/" + DATA_TAG + "/*/*/" + FIELD_TAG + "/*" + "/"+ CUSTOM_CONSTANT_NUMBER_OF_FUNCTIONS_TAG ;

	/**
	 * Covers only struct items of custom types. Property items and data fields are covered by the
	 * item and field variants.
	 */
	static final String XPATH_CONSTANT_STRUCT_ITEM_DIM_REF = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + STRUCT_TAG + "/" + STRUCT_ITEM_TAG + "/*" + "/"+ CUSTOM_CONSTANT_DIM_TAG ;

	static final String XPATH_CONSTANT_STRUCT_ITEM_DIM1_REF = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + STRUCT_TAG + "/" + STRUCT_ITEM_TAG + "/*" + "/"+ CUSTOM_CONSTANT_DIM1_TAG ;

	static final String XPATH_CONSTANT_STRUCT_ITEM_DIM2_REF = "/" + ROOT_TAG + "/" + CUSTOM_TYPES_TAG + "/" + STRUCT_TAG + "/" + STRUCT_ITEM_TAG + "/*" + "/"+ CUSTOM_CONSTANT_DIM2_TAG ;


	/**
	 *
	 * @return constant used in property items
	 * @throws FesaException
	 */
	public List<Element> getConstantRefItemElements() throws FesaException {
		// The result is grouped by XPath in the order added, and each group keeps its own query
		// order; it is not overall document order. Each group selects a different tag, so no
		// element appears twice.
		List<Element> constantRefItemElements = new ArrayList<>();
		constantRefItemElements.addAll(getElements(XPATH_CONSTANT_ITEM_REF));
		constantRefItemElements.addAll(getElements(XPATH_CONSTANT_DIM_ITEM_REF));
		constantRefItemElements.addAll(getElements(XPATH_CONSTANT_DIM1_ITEM_REF));
		constantRefItemElements.addAll(getElements(XPATH_CONSTANT_DIM2_ITEM_REF));
		constantRefItemElements.addAll(getElements(XPATH_CONSTANT_NUMBER_OF_POINTS_ITEM_REF));
		constantRefItemElements.addAll(getElements(XPATH_CONSTANT_NUMBER_OF_FUNCTIONS_ITEM_REF));
		return constantRefItemElements;
	}

	/**
	 * Constant references inside data fields, grouped by kind like getConstantRefItemElements.
	 * Direct constant-ref children are not queried here.
	 */
	public List<Element> getConstantRefFieldElements() throws FesaException{
		List<Element> constantRefFieldElements = new ArrayList<>();
		constantRefFieldElements.addAll(getElements(XPATH_CONSTANT_DIM_FIELD_REF));
		constantRefFieldElements.addAll(getElements(XPATH_CONSTANT_DIM1_FIELD_REF));
		constantRefFieldElements.addAll(getElements(XPATH_CONSTANT_DIM2_FIELD_REF));
		constantRefFieldElements.addAll(getElements(XPATH_CONSTANT_NUMBER_OF_POINTS_FIELD_REF));
		constantRefFieldElements.addAll(getElements(XPATH_CONSTANT_NUMBER_OF_FUNCTIONS_FIELD_REF));
		return constantRefFieldElements;
	}

	/**
	 * Dimension constant references inside struct items only. Number-of-points and
	 * number-of-functions references are not queried here.
	 */
	public List<Element> getConstantRefCustomTypeElements() throws FesaException {
		List<Element> constantRefCustomTypeElements = new ArrayList<>();
		constantRefCustomTypeElements.addAll(getElements(XPATH_CONSTANT_STRUCT_ITEM_DIM_REF));
		constantRefCustomTypeElements.addAll(getElements(XPATH_CONSTANT_STRUCT_ITEM_DIM1_REF));
		constantRefCustomTypeElements.addAll(getElements(XPATH_CONSTANT_STRUCT_ITEM_DIM2_REF));
		return constantRefCustomTypeElements;
	}

	/**
	 * Custom-type elements used by property items, grouped as scalars, then arrays, then 2D
	 * arrays.
	 */
	public List<Element> getCustomTypeRefItemElements() throws FesaException {
		List<Element> customTypeRefItemElements = new ArrayList<>();
		customTypeRefItemElements.addAll(getElements(XPATH_CUSTOM_TYPE_SCALAR_ITEM_REF));
		customTypeRefItemElements.addAll(getElements(XPATH_CUSTOM_TYPE_ARRAY_ITEM_REF));
		customTypeRefItemElements.addAll(getElements(XPATH_CUSTOM_TYPE_ARRAY2D_ITEM_REF));
		return customTypeRefItemElements;
	}

	/**
	 * Custom-type elements used by data fields, grouped as scalars, then arrays, then 2D arrays.
	 */
	public List<Element> getCustomTypeRefFieldElements() throws FesaException {
		List<Element> customTypeRefFieldElements = new ArrayList<>();
		customTypeRefFieldElements.addAll(getElements(XPATH_CUSTOM_TYPE_SCALAR_FIELD_REF));
		customTypeRefFieldElements.addAll(getElements(XPATH_CUSTOM_TYPE_ARRAY_FIELD_REF));
		customTypeRefFieldElements.addAll(getElements(XPATH_CUSTOM_TYPE_ARRAY2D_FIELD_REF));
		return customTypeRefFieldElements;
	}

	public Element getCustomTypeElement(Element element) {

		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				String fieldTag = ((Element) node).getTagName();
				// The tests use contains, not equality. "custom-type-array2D" also contains
				// "custom-type-array", so the first test already accepts both array kinds. The
				// first matching child in document order is returned; text and comment nodes are
				// skipped. The result is null when no child matches.
				if(fieldTag.contains(DesignClass.CUSTOM_TYPE_ARRAY_TAG)||fieldTag.contains(DesignClass.CUSTOM_TYPE_ARRAY2D_TAG)||fieldTag.contains(DesignClass.CUSTOM_TYPE_SCALAR_TAG))
					return (Element) node;
			}
		}
		return null;
	}

	public List<Element> getStructItems(String customTypeFieldRef) throws FesaException{
		List<Element> structItems = new ArrayList<Element>();
		List<Element> customTypeElements = getCustomTypeElements();
		for(Element e : customTypeElements) {
			String nodeName = e.getAttribute("name");
			if(nodeName.equals(customTypeFieldRef)) {
				// getElementsByTagName descends through the whole custom type, and every custom
				// type with the given name contributes. A name that matches nothing yields an
				// empty list, never null.
				NodeList nodeList = e.getElementsByTagName(STRUCT_ITEM_TAG);
				for(int i =0; i < nodeList.getLength() ; i++)
					structItems.add((Element)nodeList.item(i));
			}
		}
		return structItems;
	}
}
