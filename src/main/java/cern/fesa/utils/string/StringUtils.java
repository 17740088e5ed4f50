package cern.fesa.utils.string;

import java.util.Map;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * @param template text holding ${key} placeholders
	 * @param parameters value of each key
	 * @return the template with each ${key} of the map replaced by its value
	 */
	public static String replaceParameters(String template, Map<String, String> parameters) {
		String result = template;
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			result = result.replace("${" + e.getKey() + "}", e.getValue());
		}
		return result;
	}
}
