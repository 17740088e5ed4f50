package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Header of an entity or of a reference to one: an element holding <code>name</code>,
 * <code>version</code> and, for a class, <code>state</code>.
 */
public class Header {

	public static final String NAME_TAG = "name";

	public static final String VERSION_TAG = "version";

	public static final String STATE_TAG = "state";

	/** The header element. */
	protected final Element headerRoot;

	/**
	 * @param headerRoot the header element
	 */
	public Header(Element headerRoot) {
		this.headerRoot = headerRoot;
	}

	/**
	 * @return the name
	 * @throws FesaException if the header has no name
	 */
	public String getName() throws FesaException {
		return getText(NAME_TAG);
	}

	/**
	 * @return the version
	 * @throws FesaException if the header has no version of the form major.minor.tiny
	 */
	public Version getVersion() throws FesaException {
		return new Version(getText(VERSION_TAG));
	}

	/**
	 * @return the state (e.g. development, operational)
	 * @throws FesaException if the header has no state
	 */
	public String getState() throws FesaException {
		return getText(STATE_TAG);
	}

	/**
	 * @return the header element
	 */
	public Element getHeaderRoot() {
		return headerRoot;
	}

	private String getText(String tag) throws FesaException {
		List<Element> elements = XmlUtils.getChildElements(headerRoot, tag);
		if (elements.isEmpty()) {
			throw new FesaXmlException("Header " + headerRoot.getTagName() + " has no " + tag, headerRoot);
		}
		return elements.get(0).getTextContent().trim();
	}
}
