/*
 * Validates the subset interfaces of a design class against its properties, value items and subset
 * configuration. execute runs six checks only when at least one subset element exists, and gathers
 * their errors in a fixed order. Each check catches its own exceptions and logs them, so one
 * failing check keeps the errors it found and does not stop the rest. Every error is reported at
 * level ERROR with no line, column or XPath.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SubsetRules implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(SubsetRules.class);

	private final String NAME_ATTR = "name";
	private final String TYPE_ATTR = "type";
	private final String XPATH_NAME_START = "[@name='";
	private final String PROPERTY_NAME_REF_ATTR = "property-name-ref";
	private final String VALUE_ITEM_NAME_REF_ATTR = "value-item-name-ref";

	private final String XPATH_SETTING_PROPERTY = "/equipment-model/interface/*/setting/*";
	private final String XPATH_ACQUISITION_PROPERTY = "/equipment-model/interface/*/acquisition/*";
	private final String XPATH_SUBSET_INTERFACE = "/equipment-model/interface/subset-interfaces";
	private final String XPATH_SUBSET_INTERFACE_SUBSET = "/equipment-model/interface/subset-interfaces/subset";
	private final String XPATH_SUBSET_CONFIGURATION = "/equipment-model/data/device-data/configuration/subset-configuration-field";
	private final String XPATH_END = "']/*";
	private final String TYPE_SETTING = "setting";
	private final String TYPE_ACQUISITION = "acquisition";

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (!(entity instanceof DesignClass)) {
				return errors;
			}

			DesignClass design = (DesignClass) entity;
			List<Element> subsets = design.getElements(XPATH_SUBSET_INTERFACE_SUBSET);

			// With no subsets there is nothing to validate, so even a missing subset configuration
			// is not reported.
			if (!subsets.isEmpty()) {
				errors.addAll(checkSubsetDefinitionExistsInClassDesign(design));
				errors.addAll(checkSubsetNameExistsInClassDesign(design, subsets));
				errors.addAll(checkSubsetPropertiesExistInClassDesign(design, subsets));
				errors.addAll(checkPropertyFromSubsetExistsInClassDesign(design, subsets));
				errors.addAll(checkPropertyTypesOfPropertiesInSubset(design, subsets));
				errors.addAll(checkPropertiesValueItemsFromSubsetExistInClassDesign(design, subsets));
			}
		} catch (Exception e) {
			LOGGER.error("Could not execute subset validation rule: {}", e.getMessage());
		}

		return errors;
	}

	/**
	 * For each property a subset references, looks for a setting or acquisition property of the
	 * same name and reports it when the type attribute in the subset does not match that section.
	 * A reference that matches neither section is not reported here.
	 */
	private List<FesaDocumentError> checkPropertyTypesOfPropertiesInSubset(DesignClass design, List<Element> subsets) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			for (Element d : subsets) {
				String subsetName = d.getAttribute(NAME_ATTR);
				List<Element> subsetProperties = design.getElements(XPATH_SUBSET_INTERFACE_SUBSET + XPATH_NAME_START + subsetName + XPATH_END);

				if (!subsetProperties.isEmpty()) {
					for (Element p : subsetProperties) {
						String pName = p.getAttribute(PROPERTY_NAME_REF_ATTR);
						String pType = p.getAttribute(TYPE_ATTR);
						// The setting and acquisition lists are fetched again for every referenced
						// property; both are read-only lookups.
						List<Element> settingProperties = design.getElements(XPATH_SETTING_PROPERTY);
						for (Element s : settingProperties) {
							String spName = s.getAttribute(NAME_ATTR);
							if (spName.equals(pName) && !pType.equals(TYPE_SETTING) && pName.equals(spName)) {
								errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Subsets: Wrong type for setting property '"
										+ pName + "' referenced in subset definition. Type must be setting."
										, -1, -1
										, null));
							}
						}
						List<Element> acquisitionProperties = design.getElements(XPATH_ACQUISITION_PROPERTY);
						for (Element a : acquisitionProperties) {
							String apName = a.getAttribute(NAME_ATTR);
							if (apName.equals(pName) && !pType.equals(TYPE_ACQUISITION) && pName.equals(apName)) {
								errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Subsets: Wrong type for acquisition property '"
										+ pName + "' referenced in subset definition. Type must be acquisition."
										, -1, -1
										, null));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not execute subset validation rule: {}", e.getMessage());
		}
		return errors;
	}

	/**
	 * Compares the value items each subset selects for a property with the value items that
	 * property declares. It reads only the first subset-interfaces element and throws if there is
	 * none, which ends this check with no errors.
	 */
	private List<FesaDocumentError> checkPropertiesValueItemsFromSubsetExistInClassDesign(DesignClass design, List<Element> subsets) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			Map<String, List<String>> propertyValueItems = getPropertyValueItemsAsStringList(design.getDeviceInterfacePropertyElements());
			List<Element> subsetInterfaces = design.getElements(XPATH_SUBSET_INTERFACE);

			Map<String, List<String>> valueItemsPerSubsetProperty = getSubsetValueItemsAsStringList(subsetInterfaces.get(0));

			for (Entry<String, List<String>> e : propertyValueItems.entrySet()) {
				String propertyName = e.getKey();
				List<String> list = e.getValue();

				for (Entry<String, List<String>> e1 : valueItemsPerSubsetProperty.entrySet()) {
					String key1 = e1.getKey();
					// Keys come from getSubsetValueItemsAsStringList as subset name, '_' and
					// property name; for example "S1_Acq" gives subset "S1" and property "Acq".
					String subsetName = key1.split("_")[0];
					String subsetPropertyName = key1.split("_")[1];
					List<String> listSubsetItems = e1.getValue();

					if (propertyName.equals(subsetPropertyName)) {
						for (String valueItemName : listSubsetItems) {
							// Every selected value item missing from the property's list gets its
							// own error, so one subset can report several items for one property.
							if (!list.contains(valueItemName)) {
								errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Subsets: property '"
										+ propertyName + "' does not contain value-item " + valueItemName + " in subset " + subsetName + "."
										, -1, -1
										, null));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not execute subset validation rule: {}", e.getMessage());
		}
		return errors;
	}

	/**
	 * Reports a subset when any property-name-ref among its children is not the name of a property
	 * of the design. A subset with no children is skipped.
	 */
	private List<FesaDocumentError> checkPropertyFromSubsetExistsInClassDesign(DesignClass design, List<Element> subsets) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			List<Element> properties = design.getPropertyElements();

			for (Element d : subsets) {
				String name = d.getAttribute(NAME_ATTR);
				List<Element> subsetProperties = design.getElements(XPATH_SUBSET_INTERFACE_SUBSET + XPATH_NAME_START + name + XPATH_END);

				if (!subsetProperties.isEmpty() && !getStringList(properties, NAME_ATTR).containsAll(getStringList(subsetProperties, PROPERTY_NAME_REF_ATTR))) {
					errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Property selected for subset " + name + " does not exist"
							, -1, -1
							, null));
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not execute subset validation rule: {}", e.getMessage());
		}

		return errors;
	}

	/**
	 * The subset-configuration default, if present, must name a defined subset. Only the first
	 * default element is read, and its whole text content is compared with no trimming.
	 */
	private List<FesaDocumentError> checkSubsetNameExistsInClassDesign(DesignClass design, List<Element> subsets) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		try {
			List<Element> subsetCfgDefault = design.getElements(XPATH_SUBSET_CONFIGURATION + "/default");
			if (subsetCfgDefault.isEmpty())
				return errors;

			List<String> subsetsStrings = getStringList(subsets, NAME_ATTR);
			String name = subsetCfgDefault.get(0).getTextContent();

			if (!subsetsStrings.contains(name)) {
				String message = "Subset " + name + " not defined";
				errors.add(new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, null));
			}
		} catch (Exception e) {
			LOGGER.error("Could not execute subset validation rule: {}", e.getMessage());
		}

		return errors;
	}

	/**
	 * Reports, per subset, referenced properties that the design does not define, using the same
	 * comparison as checkPropertyFromSubsetExistsInClassDesign.
	 */
	private List<FesaDocumentError> checkSubsetPropertiesExistInClassDesign(DesignClass design, List<Element> subsets) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		try {
			List<Element> properties = design.getPropertyElements();
			if (subsets.isEmpty())
				return errors;

			String m = "";
			for (Element d : subsets) {
				m = d.getAttribute(NAME_ATTR);
				List<Element> subsetProperties = design.getElements(XPATH_SUBSET_INTERFACE_SUBSET + XPATH_NAME_START + m + XPATH_END);

				if (!subsetProperties.isEmpty() && !getStringList(properties, NAME_ATTR).containsAll(getStringList(subsetProperties, PROPERTY_NAME_REF_ATTR))) {
					errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Property selected for subset " + m + " does not exist"
							, -1, -1
							, null));
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not execute subset validation rule: {}", e.getMessage());
		}
		return errors;
	}

	/**
	 * Any subset-configuration-field element satisfies this check; its content is not examined.
	 */
	private List<FesaDocumentError> checkSubsetDefinitionExistsInClassDesign(DesignClass design) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		try {
			List<Element> subsetCfg = design.getElements(XPATH_SUBSET_CONFIGURATION);
			if (!subsetCfg.isEmpty())
				return errors;
			String message = "Subset configuration mandatory if subset interfaces are defined.";
			errors.add(new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, null));
		} catch (Exception e) {
			LOGGER.error("Could not execute subset validation rule: {}", e.getMessage());
		}

		return errors;
	}

	/**
	 * Returns the attribute of each element in input order, giving an empty string where it is
	 * missing, so duplicates and blanks are kept.
	 */
	private List<String> getStringList(List<Element> elements, String attribute) {
		List<String> list = new ArrayList<String>();

		for (Element e : elements)
			list.add(e.getAttribute(attribute));

		return list;
	}

	/**
	 * Maps each property name to the names of its value-item, min-value-item, max-value-item and
	 * units-value-item children. Properties with no child nodes are left out of the map, and a
	 * property with children but no name attribute throws.
	 */
	private Map<String, List<String>> getPropertyValueItemsAsStringList(List<Element> properties) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (Element property : properties) {
			if (property.hasChildNodes()) {
				NodeList items = property.getChildNodes();
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < items.getLength(); i++) {
					Node item = items.item(i);
					if (item instanceof Element) {
						String nodeName = ((Element) item).getTagName();
						if (nodeName.equals("value-item") ||
								nodeName.equals("min-value-item") ||
								nodeName.equals("max-value-item") ||
								nodeName.equals("units-value-item")) {
							if (item.hasAttributes()) {
								NamedNodeMap attributes = item.getAttributes();
								if (attributes.getLength() > 0) {
									Node a = attributes.getNamedItem(NAME_ATTR);
									if (a != null) {
										String valueItemName = a.getNodeValue();
										list.add(valueItemName);
									}
								}
							}
						}
					}
				}

				// build map <property name, value list>
				String propertyName = property.getAttributes().getNamedItem(NAME_ATTR).getNodeValue();
				// A later property with the same name replaces the earlier entry.
				map.put(propertyName, list);
			}
		}
		return map;
	}

	/**
	 * Walks subset-interfaces, then each subset, then each property reference, then two levels
	 * deeper, collecting value-item-name-ref attributes from the nodes at that depth. The result
	 * maps "subset_property" to those names in document order.
	 */
	private Map<String, List<String>> getSubsetValueItemsAsStringList(Element subsetDefinition) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		if (subsetDefinition.hasChildNodes()) {
			NodeList subsets = subsetDefinition.getChildNodes();
			for (int i = 0; i < subsets.getLength(); i++) {
				Node subset = subsets.item(i);
				// Non-element children such as whitespace text keep an empty subset name; having
				// no children of their own, they add nothing.
				String subsetName = "";
				if (subset instanceof Element) {
					subsetName = subset.getAttributes().getNamedItem(NAME_ATTR).getNodeValue();
				}
				if (subset.hasChildNodes()) {
					NodeList properties = subset.getChildNodes();
					for (int j = 0; j < properties.getLength(); j++) {
						Node property = properties.item(j);
						// Property references with no child nodes get no map entry, so their value
						// items are never checked.
						if (property.hasChildNodes()) {
							NodeList items = property.getChildNodes();
							List<String> list = new ArrayList<String>();
							for (int k = 0; k < items.getLength(); k++) {
								Node valueItem = items.item(k);
								if (valueItem.hasChildNodes()) {
									NodeList vi = valueItem.getChildNodes();
									for (int l = 0; l < vi.getLength(); l++) {
										Node v = vi.item(l);
										if (v.hasAttributes()) {
											NamedNodeMap attributes = v.getAttributes();
											if (attributes.getLength() > 0) {
												Node a = attributes.getNamedItem(VALUE_ITEM_NAME_REF_ATTR);
												if (a != null) {
													String valueItemNameRef = a.getNodeValue();
													list.add(valueItemNameRef);
												}
											}
										}
									}
								}
							}

							// build map <subset name _ property name, value item list>
							String propertyNameRef = property.getAttributes().getNamedItem(PROPERTY_NAME_REF_ATTR).getNodeValue();
							// A second reference to the same property within one subset replaces
							// the earlier list.
							map.put(subsetName + '_' + propertyNameRef, list);
						}
					}
				}
			}
		}
		return map;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// Automatic fix is not supported
		return false;
	}
}
