package cern.fesa.model.document;

/**
 * A finding about a FESA document: its level, its message and, where known, its place.
 */
public class FesaDocumentError {

	/**
	 * Severity of a finding.
	 */
	public enum ErrorLevel {
		ERROR, WARNING
	}

	private final ErrorLevel level;

	private final String message;

	/** Line in the file, -1 when unknown. */
	private final int line;

	/** Column in the file, -1 when unknown. */
	private final int column;

	/** XPath of the node at fault, null when unknown. */
	private final String xPath;

	/**
	 * @param level severity
	 * @param message what is wrong
	 * @param line line in the file, -1 when unknown
	 * @param column column in the file, -1 when unknown
	 * @param xPath XPath of the node at fault, null when unknown
	 */
	public FesaDocumentError(ErrorLevel level, String message, int line, int column, String xPath) {
		this.level = level;
		this.message = message;
		this.line = line;
		this.column = column;
		this.xPath = xPath;
	}

	/**
	 * A finding whose place is unknown.
	 *
	 * @param level severity
	 * @param message what is wrong
	 */
	public FesaDocumentError(ErrorLevel level, String message) {
		this(level, message, -1, -1, null);
	}

	public ErrorLevel getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public String getXPath() {
		return xPath;
	}

	/**
	 * @return level, message and, when known, the XPath of the node at fault.
	 */
	@Override
	public String toString() {
		return level + ": " + message + (xPath != null ? " (" + xPath + ")" : "");
	}
}
