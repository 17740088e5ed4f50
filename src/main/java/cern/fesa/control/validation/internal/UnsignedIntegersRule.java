package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validation rule for fields with unsigned integer types. Such a field may
 * only be referenced by OUT value-items, and the type of those value-items
 * must be the next larger signed integer type.
 *
 * This validation rule basically means that we are ensuring:<br>
 * uintX_t -> int(2X)_t<br>
 * Because no signed integer larger than int64_t exists we do not currently support uint64_t.
 *
 */
public class UnsignedIntegersRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(UnsignedIntegersRule.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<>();
		try {
			// Other entity types always yield an empty list.
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;
				List<Element> fields = design.getFieldElements();
				for (Element field : fields) {
					Element typeElement = getTypeElement(field);
					if (typeElement != null) {
						processField(typeElement, field.getAttribute("name"), design, errors);
					}
				}
			}
		} catch (Exception e) {
			// Any other exception stops the scan; errors gathered before it are still returned.
			LOGGER.error("Could not execute unsigned integer rule: {}", e.getMessage());
		}

		return errors;
	}

	private void processField(Element typeElement, String fieldName, DesignClass design, List<FesaDocumentError> errors) throws FesaException {
		String dataType = typeElement.getAttribute("type");

		// Matches by prefix, so "uint" names not listed in getSignedType map to themselves and
		// fail the check.
		if (dataType.startsWith("uint")) {
			List<Element> properties = design.getPropertyElements();			
			for (Element property : properties) {
				List<Element> valueItems = design.getElements(property, "value-item");
				for (Element valueItem : valueItems) {
					// Only the first data-field-ref inside a value-item is compared against the
					// field name.
					Element dataFieldRef = (Element) valueItem.getElementsByTagName("data-field-ref").item(0);
					if ((dataFieldRef != null) && dataFieldRef.getAttribute("field-name-ref").equals(fieldName)) {
						// Any direction other than OUT, including a missing attribute, is reported
						// as a setting error without checking the type.
						if (valueItem.getAttribute("direction").equals(DesignClass.Direction.OUT.toString())) {
							try {
								if (!processItem(valueItem, typeElement)) {
									errors.add(buildError(valueItem, fieldName));
								}
							} catch (FesaException e) {
								// uint64_t, or a value-item typed unlike its field
								errors.add(buildError(valueItem, fieldName));
							}
						} else {
							errors.add(buildSettingError(valueItem, fieldName));
						}
					}
				}
			}
		}
	}

	private boolean processItem(Element valueItem, Element typeElement) throws FesaException {

		String scalarity = typeElement.getNodeName();
		String fieldType = typeElement.getAttribute("type");
		// The value-item must use the same element (scalar, array or array2D) as the field, or it
		// is reported.
		Element valueItemTypeElement = XmlUtils.getFirstChildElement(valueItem, scalarity);

		if (valueItemTypeElement == null) {
			throw new FesaException("Expected value-item " + valueItem.getAttribute("name") + " to be a " + scalarity);
		} else {
			String valueItemType = valueItemTypeElement.getAttribute("type");
			try {
				return checkNextSignedIntPromotion(fieldType, valueItemType);
			} catch (FesaException e) {
				throw new FesaException("Error checking signed type for value-item " + valueItem.getAttribute("name"), e);
			}
		}

	}

	private Element getTypeElement(Element field) {
		NodeList childNodes = field.getChildNodes();
		for (int index = 0; index < childNodes.getLength(); index++) {
			// Text and comment nodes have no attributes, so this skips whitespace between
			// elements.
			if (childNodes.item(index).hasAttributes()
				&& (childNodes.item(index).getNodeName().equals("scalar") 
					|| childNodes.item(index).getNodeName().equals("array")
					|| childNodes.item(index).getNodeName().equals("array2D"))) {
				return ((Element) childNodes.item(index));
			}
		}
		// Fields without a typed child are skipped by the caller.
		return null;
	}

	private boolean checkNextSignedIntPromotion(String fieldType, String valueItemType) throws FesaException {
		String signedType = getSignedType(fieldType);

		if (!valueItemType.equals(signedType)) {
			return false;
		}

		return true;

	}

	/**
	 * Hard coded method for determining next larger signed integer.
	 * No signed integer larger than int64_t exists, thus we do not support uint64_t.
	 * 
	 * @param type Type of the field
	 * @return Returns the larger signed integer, or the given type if it is not an unsigned integer
	 * @throws FesaException In case the given parameter is uint64_t
	 */
	public static String getSignedType(String type) throws FesaException {
		String signedIntType;
		switch (type) {
			case "uint8_t":
				// Doubles the bit width, e.g. uint8_t (0..255) fits in int16_t.
				signedIntType = "int16_t";
				break;
			case "uint16_t":
				signedIntType = "int32_t";
				break;
			case "uint32_t":
				signedIntType = "int64_t";
				break;
			case "uint64_t":
				throw new FesaException("Cannot provide signed type that can contain uint64_t");
			// Non-unsigned types come back unchanged, e.g. "int32_t" stays "int32_t".
			default:
				signedIntType = type;
		}
		return signedIntType;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// cannot fix automatically
		return false;
	}

	private FesaDocumentError buildError(Element valueItem, String fieldName) {
		String name = valueItem.getAttribute("name");
		String message = "The type in " + name + " should be the type of the following larger signed integer in " + fieldName
				+ " \nExample: field type = uint8_t -> value-item type = int16_t (uint64_t and arrays are not currently supported)";
		// No line or column is known, so both are -1 and the XPath locates the value-item.
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(valueItem));
	}

	private FesaDocumentError buildSettingError(Element valueItem, String fieldName) {
		String message = "The type in " + fieldName + " is only supported for OUT value-items.";
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(valueItem));
	}

}
