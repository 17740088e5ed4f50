package cern.fesa.utils.file;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * @param file a file
	 * @return its extension with the dot (e.g. ".design"), or "" when it has none
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}
}
