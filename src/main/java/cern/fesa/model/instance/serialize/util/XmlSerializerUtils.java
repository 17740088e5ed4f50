package cern.fesa.model.instance.serialize.util;

import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *         Utilities for the XML serialization of FESA class instances
 *         
 */
public class XmlSerializerUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlSerializerUtils.class);

	public static boolean isTimingField(String instanceSchemaLocation, String timingDomainDataFieldName,
			FesaClassInstance classInstance) {

		File fDesignSchema = getDesignInstantiationSchema(instanceSchemaLocation, classInstance);

		Document schema;

		try {
			schema = XmlUtils.buildDocument(fDesignSchema);

			NodeList nl = schema.getElementsByTagName("xsd:element");

			Element eField = null;

			int i = 0;

			// Locate the timing domain data field
			do {
				Element e = (Element) nl.item(i);

				// Elements are scanned in document order, and the first one whose name matches
				// wins.
				if (e.getAttribute("name").equals(timingDomainDataFieldName)) {
					eField = e;
				}

				i++;
			} while (i < nl.getLength() && eField == null);

			// Verify that the type of the field is "TimingFieldNameType"
			if (eField != null) {
				// Only the first xsd:element nested under the field decides its type.
				Element eValue = (Element) eField.getElementsByTagName("xsd:element").item(0);

				if (eValue != null && eValue.getAttribute("type").equals("TimingFieldNameType")) {
					return true;
				}
			}

			return false;

		} catch (IllegalArgumentException | ParserConfigurationException | SAXException | IOException e) {
            LOGGER.error(String.format("Unable to determine type of timing domain data field (design class of %s)", classInstance.getName()));
			return false;
		}

	}

	/**
	 * <p>
	 * This method creates a map of all the event types declared within the
	 * FESA3 deploy unit schema
	 * </p>
	 * <p>
	 * In FESA 3 every class has to implement exactly one event for each type of
	 * event supported by the device which can be generic by default or
	 * specialized
	 * </p>
	 * <p>
	 * Once the list of events CAN be retrieved, it is possible to obtain the
	 * type, generic or specialized, of the implemented event checking the
	 * content of each implement event element, if there is more then one child,
	 * the event type, under the given name, is generic, otherwise there must be
	 * an according type definition
	 * </p>
	 *
	 * @param designSchema File parsed containing the definition for the class instance
	 * @param classInstance Class instance being parsed
	 * @return map of the event types
	 */
	public static Map<String, EventInstanceType> parseEventTypes(File designSchema, FesaClassInstance classInstance) {

		// When designSchema is null, the empty map is returned unchanged.
		Map<String, EventInstanceType> eventTypes = new HashMap<String, EventInstanceType>();

		// Create the map of event types (event name, event type)
		if (designSchema != null) {
			try {
				Document dClassSchema = XmlUtils.buildDocument(designSchema);

				// locate the class events mapping type ({CLASSNAME}EventsMappingType)
				NodeList nd = dClassSchema.getElementsByTagName("xsd:complexType");

				Element eEvtMappings = null;

				for (int i = 0; i < nd.getLength(); i++) {
					Element e = (Element) nd.item(i);

					if (e.getAttribute("name").endsWith("EventsMappingType")) {
						eEvtMappings = e;
						break;
					}
				}

				// This returns null, not an empty map, when there is no mapping type or no
				// sequence. A parse failure, though, returns the map built so far. Callers must
				// handle both.
				if (eEvtMappings == null) {
					return null;
				}

				// One sequence, containing n events
				nd = eEvtMappings.getElementsByTagName("xsd:sequence");

				if (nd.getLength() == 0) {
					return null;
				}

				nd = nd.item(0).getChildNodes();

				// Parsing the event one by one
				for (int i = 0; i < nd.getLength(); i++) {
					// Whitespace text and comment nodes between the sequence's children are
					// skipped.
					if (nd.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element eEvent = (Element) nd.item(i);

						Element eChoice = (Element) eEvent.getElementsByTagName("xsd:choice").item(0);

						// Event type can be generic or specialized
						String eventName = eEvent.getAttribute("name");

						// getElementsByTagName also counts nested descendants. More than one
						// alternative means a generic event. A single alternative's name is the
						// specialized type.
						if (eChoice.getElementsByTagName("xsd:element").getLength() > 1) {
							String type = "Generic";
							eventTypes.put(eventName, EventInstanceType.getEnum(type));
						} else {
							Element eType = (Element) eChoice.getElementsByTagName("xsd:element").item(0);
							String type = eType.getAttribute("name");
							eventTypes.put(eventName, EventInstanceType.getEnum(type));
						}

					}
				}

			} catch (ParserConfigurationException | SAXException | IOException e) {
				LOGGER.error(String.format("Unable to parse events type information from xsd design schema (design class of %s)", classInstance.getName()));
			}
		}

		return eventTypes;
	}


	/**
	 * <p>
	 * Checks whether the given element is a mandatory field within the device instantiation
	 * </p>
	 *
	 * @param instanceSchemaLocation The path to the instance schema
	 * @param tagName The name of the field element to look for
	 * @param classInstance The class instance containing the instance under test
	 * @param globalDevice Whether the device being checked is in global or local schema
	 * @return true when the field is mandatory and needs to be set
	 */
	public static boolean isDeviceTagMandatory(String instanceSchemaLocation, String tagName,
			FesaClassInstance classInstance, boolean globalDevice) {
		// 1. Grab the design schema if available
		File designSchema = getDesignInstantiationSchema(instanceSchemaLocation, classInstance);

		// 2. If the schema was not found, give up
		if (designSchema == null) {
            LOGGER.warn("Design schema not found, field tags may be incorrect for the device when writing the instance file.");
			// Without a schema every tag is reported as not mandatory.
			return false;
		}

		// 3. Go find the element
		try {
			Document document = XmlUtils.buildDocument(designSchema);

			String typeName = "DeviceInstanceType";

			if (globalDevice) {
				typeName = "Global" + typeName;
			}

			// For class "Foo" this gives "FooDeviceInstanceType", or "FooGlobalDeviceInstanceType"
			// for a global device.
			typeName = classInstance.getName() + typeName;

			Element e = XmlUtils.getFirstChildElement(document.getDocumentElement(), "xsd:complexType", typeName);

			// A field counts as mandatory when it is declared in the type; minOccurs is not read.
			if (XmlUtils.getFirstChildElement(e, "xsd:element", tagName) != null) {
				// True? Then we have a mandatory field!
				return true;
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
            LOGGER.error("Unable to parse design schema for class " + classInstance.getName() + ".");
		}

		// A parse failure also ends here, so it reads as "not mandatory".
		return false;
	}
    
   /**
     * <p>
     * Returns a formated xml document
     * </p>
     * 
	 * @param xml String containing the xml document to be formated
	 * @return String
	 */  
	public static String formatXml(String xml) {
		try {
			Source xmlInput = new StreamSource(new StringReader(xml));
			StringWriter stringWriter = new StringWriter();
			StreamResult xmlOutput = new StreamResult(stringWriter);
			TransformerFactory transformerFactory = TransformerFactory.newDefaultInstance();
			// Do not resolve external DTDs or stylesheets from the input
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This is an extended output property read by the JDK's built-in Xalan-based
			// transformer; other transformer implementations may ignore it.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.transform(xmlInput, xmlOutput);
			return xmlOutput.getWriter().toString();
		} catch (Exception e) {
			// Unlike the other methods here, any failure is rethrown unchecked instead of being
			// logged.
			throw new RuntimeException("Error formatting XML", e);
		}
	}

	/**
	 * <p>
	 * Returns the instantiation schema location from an instantiation xml
	 * document (deployment unit instance only)
	 * </p>
	 *
	 * @param instantiationDocument xml document from which to extract the instantiation schema
	 * @return String containing the instantiation schema location for the given
	 *         instantiation xml document
	 */
	public static String getInstantiationSchemaLocation(Document instantiationDocument) {
		// returns the instantiation schema associated to the given xml document

		Element instantiationUnit = instantiationDocument.getDocumentElement();

		// FESA deployment unit schema location (noNamespaceSchemaLocation)
		return instantiationUnit.getAttribute("xsi:noNamespaceSchemaLocation").replace("file:", "");

	}

	/**
	 * <p>
	 * Returns the design instantiation schema from the deploy unit instance
	 * (associated to the class corresponding to the given FesaClassInstance)
	 * </p>
	 * <p>
	 * One deployment unit can contain the instantiation of several FESA Classes
	 * therefore it is necessary to locate the xsd schema containing the
	 * mappings of the class using the FesaClassInstance name
	 * </p>
	 *
	 * @param instanceSchemaLocation xml document from which the class instantiation schema is located
	 * @param classInstance to be found 
	 * @return File containing the deployment unit design instantiation schema
	 *         corresponding to the classInstance object or null
	 */
	public static File getDesignInstantiationSchema(String instanceSchemaLocation, FesaClassInstance classInstance) {
		// With no location there is nothing to resolve, and callers treat null as "no design
		// schema".
		if (instanceSchemaLocation == null) {
			return null;
		}
		
		File fecInstantiationSchema = new File(instanceSchemaLocation);

		File designSchema = null;

		try {
			// design deployment unit schema
			Document document = XmlUtils.buildDocument(fecInstantiationSchema);
			
			// design deployment unit schema file name (schemaLocation)
			NodeList nodeList = document.getElementsByTagName("xsd:include");
			// Only the first xsd:include of the instance schema is taken as the deploy unit
			// schema.
			Element schemaDU = (Element) nodeList.item(0);			
			String schemaDUName = schemaDU.getAttribute("schemaLocation");
			
			// folder containing all the xsd design files
			// The folder keeps its trailing slash. For "/fec/du/DU.instance.xsd" the last segment
			// is "DU.instance.xsd" and the folder is "/fec/du/". A location with no slash gives an
			// empty folder, so names resolve against the working directory.
			String[] spl = instanceSchemaLocation.split("/");
			String fileName = spl[spl.length - 1];
			String folder = instanceSchemaLocation.substring(0, instanceSchemaLocation.lastIndexOf(fileName));
			
			// design deployment unit schema file
			File deployUnitSchema = new File(folder + schemaDUName);
			
			// design class schema files contained in the deployment unit
			document = XmlUtils.buildDocument(deployUnitSchema);		
			nodeList = document.getElementsByTagName("xsd:include");
			
			// design class schema file
			for (int i = 0; i < nodeList.getLength(); i++) {

				Element schemaDC = (Element) nodeList.item(i);
				String location = schemaDC.getAttribute("schemaLocation");
				
				String schemaLocation;
				// Absolute includes are used as they stand. Relative ones are resolved against the
				// instance schema's folder, the same base used for the deploy unit schema.
				if (location.startsWith("/")) {
					schemaLocation = location;
				} else {
					schemaLocation = folder + location;
				}
				
				File schemaFile = new File(schemaLocation);

				// checks if the file exists
				if (schemaFile.exists()) {
					
					// design class instance schema files contained in the deployment unit
					Document documentClassSchema = XmlUtils.buildDocument(schemaFile);
					
					NodeList nodeList2 = documentClassSchema.getElementsByTagName("xsd:complexType");
					
					Element eventMappings = null;
					
					// Only the first complexType ending in EventsMappingType in each file is
					// compared.
					for (int j = 0; j < nodeList2.getLength(); j++) {
						Element e = (Element) nodeList2.item(j);
						if (e.getAttribute("name").endsWith("EventsMappingType")) {
							eventMappings = e;
							break;
						}
					}
					
					if (eventMappings != null) {
						String nodeName = eventMappings.getAttribute("name");
						// The class name is the prefix before the suffix.
						// "MyClassEventsMappingType" gives "MyClass", and only an exact,
						// case-sensitive match selects the file.
						int subIndex = nodeName.lastIndexOf("EventsMappingType");
						if (nodeName.substring(0, subIndex).equals(classInstance.getName())) {
							designSchema = schemaFile;
							break;
						}
					}
				}
			}

			if (designSchema == null) {
				// This sends "no matching class schema" down the same warn-and-return-null path as
				// a parse failure.
				throw new IOException();
			}
			
		} catch (ParserConfigurationException | SAXException | IOException e) {
            LOGGER.warn(String.format("Unable to locate xsd class schema (design class of %s), try to re-synchronize the code", classInstance.getName()));
			return null;
		}

		return designSchema;
	} 
}
