package cern.fesa.model.entity;

import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An entity read from a FESA document (class design, deploy unit or instance file), queried by
 * XPath over its XML document.
 */
public abstract class FesaEntity {

	/**
	 * Value of an XML attribute that can be compared with the text of the attribute.
	 */
	public interface AttributeValue {

		/**
		 * @param value text of the attribute
		 * @return true if the text stands for this value
		 */
		boolean equalsValue(String value);
	}

	/** The document the entity is read from; queries and changes work on it directly. */
	protected Document xmlDocument;

	/**
	 * @param xmlDocument the document the entity is read from
	 */
	public FesaEntity(Document xmlDocument) {
		this.xmlDocument = xmlDocument;
	}

	/**
	 * @return the header (name, version) of the entity
	 * @throws FesaException if the document has no header
	 */
	public abstract Header getHeader() throws FesaException;

	/**
	 * @return the name given in the header
	 * @throws FesaException if the header cannot be read
	 */
	public String getName() throws FesaException {
		return getHeader().getName();
	}

	/**
	 * @return the version given in the header
	 * @throws FesaException if the header cannot be read
	 */
	public Version getVersion() throws FesaException {
		return getHeader().getVersion();
	}

	/**
	 * @return the XML document of the entity
	 */
	public Document getXmlDocument() {
		return xmlDocument;
	}

	/**
	 * @param xPath query over the document
	 * @return the elements it selects, in document order
	 * @throws FesaException if the query is not valid
	 */
	public List<Element> getElements(String xPath) throws FesaException {
		NodeList nodes = (NodeList) evaluate(xPath, XPathConstants.NODESET);
		List<Element> elements = new ArrayList<Element>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}

	/**
	 * @param parent element whose children are searched
	 * @param tag tag of the children
	 * @return the child elements of the parent with that tag
	 */
	public List<Element> getElements(Element parent, String tag) {
		return XmlUtils.getChildElements(parent, tag);
	}

	/**
	 * @param xPath query over the document
	 * @return the first element it selects, or null
	 * @throws FesaException if the query is not valid
	 */
	public Element getSingleElement(String xPath) throws FesaException {
		Node node = getSingleNode(xPath);
		return node instanceof Element ? (Element) node : null;
	}

	/**
	 * @param xPath query over the document
	 * @return the first node it selects, or null
	 * @throws FesaException if the query is not valid
	 */
	public Node getSingleNode(String xPath) throws FesaException {
		return (Node) evaluate(xPath, XPathConstants.NODE);
	}

	/**
	 * @param xPath query over the document
	 * @return the name attributes of the elements it selects, sorted
	 * @throws FesaException if the query is not valid
	 */
	public SortedSet<String> getNameAttributes(String xPath) throws FesaException {
		SortedSet<String> names = new TreeSet<String>();
		for (Element e : getElements(xPath)) {
			names.add(e.getAttribute("name"));
		}
		return names;
	}

	private Object evaluate(String xPath, javax.xml.namespace.QName type) throws FesaException {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(xPath, xmlDocument, type);
		} catch (XPathExpressionException e) {
			throw new FesaXmlException("Invalid XPath " + xPath + ": " + e.getMessage(), xmlDocument);
		}
	}
}
