package cern.fesa.model.entity.header;

import org.w3c.dom.Element;

/**
 * Header of a class design, or of a class that a design or deploy unit refers to.
 */
public class DesignClassHeader extends Header {

	/**
	 * @param headerRoot the header element
	 */
	public DesignClassHeader(Element headerRoot) {
		super(headerRoot);
	}
}
