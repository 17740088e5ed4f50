package cern.fesa.plugin.message;

import java.util.ResourceBundle;

/**
 * Gives the texts of the message keys, read from the bundle messages.properties beside this class.
 */
public class Messages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("cern.fesa.plugin.message.messages");

	/**
	 * @param message key of the text
	 * @return the text of the key
	 */
	public static String get(Message message) {
		return BUNDLE.getString(message.name());
	}
}
