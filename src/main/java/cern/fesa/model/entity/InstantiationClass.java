package cern.fesa.model.entity;

import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An instance file: the devices of each class deployed on one FEC. Its root names the schema it
 * follows; its information element holds the deploy unit, server and FEC names and a timestamp;
 * one element per class, named after the class, holds the global device, the devices and the
 * client notification threads.
 */
public class InstantiationClass extends FesaEntity {

	public static final String ROOT_TAG = "instantiation-unit";

	public static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	public static final String SCHEMA_LOCATION_ATTR = "xsi:noNamespaceSchemaLocation";

	/** Prefix of the schema location, as read back by XmlSerializerUtils. */
	public static final String FILE_PREFIX = "file:";

	public static final String DEVICE_INSTANCE_TAG = "device-instance";

	public static final String GLOBAL_DEVICE_INSTANCE_TAG = "global-device-instance";

	static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/" + DesignClass.INFORMATION_TAG;

	static final String XPATH_DEPLOY_UNIT_NAME = XPATH_INFORMATION + "/deploy-unit-name";

	static final String XPATH_SERVER_NAME = XPATH_INFORMATION + "/server-name";

	static final String XPATH_FEC_NAME = XPATH_INFORMATION + "/fec-name";

	static final String XPATH_TIMESTAMP = XPATH_INFORMATION + "/timestamp";

	/** One element per class, named after the class. */
	static final String XPATH_CLASSES = "/" + ROOT_TAG + "/classes/*";

	/**
	 * @param xmlDocument the instance document
	 */
	public InstantiationClass(Document xmlDocument) {
		super(xmlDocument);
	}

	@Override
	public Header getHeader() throws FesaException {
		Element headerRoot = getSingleElement(XPATH_INFORMATION);
		if (headerRoot == null) {
			throw new FesaXmlException("Could not extract instance information", this.xmlDocument);
		}
		return new Header(headerRoot);
	}

	/**
	 * An instance is named after the server it configures.
	 *
	 * @return the server name
	 */
	@Override
	public String getName() throws FesaException {
		return getRequiredElement(XPATH_SERVER_NAME).getTextContent().trim();
	}

	/**
	 * @return names of the instantiated classes
	 * @throws FesaException
	 */
	public List<String> getClassNames() throws FesaException {
		List<String> names = new ArrayList<String>();
		for (Element e : getElements(XPATH_CLASSES)) {
			names.add(e.getTagName());
		}
		return names;
	}

	/**
	 * @param className class whose threads are wanted
	 * @return the client notification threads of the class, one element named after each, in
	 *         document order
	 * @throws FesaException
	 */
	public List<Element> getClientNotificationThreadsElements(String className) throws FesaException {
		return getElements("/" + ROOT_TAG + "/classes/" + className + "/client-notification-threads/*");
	}

	/**
	 * @return the schema file named by the document, or null if it names none
	 */
	public File getSchema() {
		String location = xmlDocument.getDocumentElement().getAttribute(SCHEMA_LOCATION_ATTR);
		return location.isEmpty() ? null : new File(location.replace(FILE_PREFIX, ""));
	}

	/**
	 * @param schema schema file that the document follows
	 */
	public void setSchema(File schema) {
		Element root = xmlDocument.getDocumentElement();
		root.setAttribute("xmlns:xsi", XSI_NAMESPACE);
		root.setAttribute(SCHEMA_LOCATION_ATTR, FILE_PREFIX + schema.getAbsolutePath());
	}

	public void setDeployUnitName(String name) throws FesaException {
		getRequiredElement(XPATH_DEPLOY_UNIT_NAME).setTextContent(name);
	}

	public void setServerName(String name) throws FesaException {
		getRequiredElement(XPATH_SERVER_NAME).setTextContent(name);
	}

	public void setFecName(String name) throws FesaException {
		getRequiredElement(XPATH_FEC_NAME).setTextContent(name);
	}

	public void setTimestamp(String timestamp) throws FesaException {
		getRequiredElement(XPATH_TIMESTAMP).setTextContent(timestamp);
	}

	/**
	 * @param className class whose global device is named
	 * @param name name of the global device
	 * @throws FesaException if the class has no global device
	 */
	public void setClassGlobalDeviceName(String className, String name) throws FesaException {
		getRequiredElement("/" + ROOT_TAG + "/classes/" + className + "/" + GLOBAL_DEVICE_INSTANCE_TAG).setAttribute("name", name);
	}

	/**
	 * @return the devices and global devices of every class
	 * @throws FesaException
	 */
	public List<Element> getAllDeviceElements() throws FesaException {
		return getElements(XPATH_CLASSES + "/" + DEVICE_INSTANCE_TAG + " | " + XPATH_CLASSES + "/" + GLOBAL_DEVICE_INSTANCE_TAG);
	}

	/**
	 * @param className class whose devices are wanted, or null for every class
	 * @return the devices (not the global devices) of the class
	 * @throws FesaException
	 */
	public List<Element> getDeviceInstanceElements(String className) throws FesaException {
		String classes = className == null ? XPATH_CLASSES : "/" + ROOT_TAG + "/classes/" + className;
		return getElements(classes + "/" + DEVICE_INSTANCE_TAG);
	}

	private Element getRequiredElement(String xPath) throws FesaException {
		Element e = getSingleElement(xPath);
		if (e == null) {
			throw new FesaXmlException("Instance document has no element " + xPath, this.xmlDocument);
		}
		return e;
	}
}
