package cern.fesa.model.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helpers to build XML documents and walk their elements.
 */
public class XmlUtils {

	/**
	 * Parses a file. Tags and attributes keep their prefixes as written (e.g. xsd:element).
	 *
	 * @param file the XML file
	 * @return its document
	 */
	public static Document buildDocument(File file) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder().parse(file);
	}

	/**
	 * @param node node to copy
	 * @return a new document holding a copy of the node (of its root element for a document)
	 */
	public static Document buildDocument(Node node) throws ParserConfigurationException {
		Document document = newDocumentBuilder().newDocument();
		Node source = node instanceof Document ? ((Document) node).getDocumentElement() : node;
		document.appendChild(document.importNode(source, true));
		return document;
	}

	/**
	 * @param node an element, attribute or document
	 * @return the XPath that selects the node, e.g. /equipment-model/interface[1]/device-interface[1]
	 */
	public static String xPathFromNode(Node node) {
		if (node instanceof Attr) {
			return xPathFromNode(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName();
		}
		if (!(node instanceof Element)) {
			return "/";
		}
		int index = 1;
		for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(node.getNodeName())) {
				index++;
			}
		}
		Node parent = node.getParentNode();
		String parentPath = parent instanceof Element ? xPathFromNode(parent) : "";
		return parentPath + "/" + node.getNodeName() + "[" + index + "]";
	}

	/**
	 * @param parent element to search
	 * @param tag tag to look for
	 * @return the first element below the parent, in document order, with that tag, or null
	 */
	public static Element getFirstChildElement(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	/**
	 * @param parent element to search
	 * @param tag tag to look for
	 * @param nameAttribute value of the name attribute to look for
	 * @return the first element below the parent, in document order, with that tag and name, or
	 *         null
	 */
	public static Element getFirstChildElement(Element parent, String tag, String nameAttribute) {
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (e.getAttribute("name").equals(nameAttribute)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * @param parent element whose children are searched
	 * @param tag tag to look for
	 * @return the direct child elements with that tag, in document order
	 */
	public static List<Element> getChildElements(Element parent, String tag) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) {
				children.add((Element) n);
			}
		}
		return children;
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// Parse errors are thrown to the caller rather than printed.
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}
}
