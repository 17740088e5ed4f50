package cern.fesa.model.exception;

/**
 * Checked exception raised by the model and control layers.
 */
public class FesaException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public FesaException(String message) {
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the underlying failure
	 */
	public FesaException(String message, Throwable cause) {
		super(message, cause);
	}
}
