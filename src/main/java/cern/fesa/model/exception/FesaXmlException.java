package cern.fesa.model.exception;

import org.w3c.dom.Node;

/**
 * Exception about XML content, naming the element or document at fault.
 */
public class FesaXmlException extends FesaException {

	private static final long serialVersionUID = 1L;

	/** The element or document at fault. */
	private final transient Node node;

	/**
	 * @param message what went wrong
	 * @param node the element or document at fault
	 */
	public FesaXmlException(String message, Node node) {
		super(message);
		this.node = node;
	}

	/**
	 * @return the element or document at fault
	 */
	public Node getNode() {
		return node;
	}
}
