package cern.fesa.utils.time;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Time helpers.
 */
public class TimeUtils {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * @return the current local time, e.g. 2024-05-01 13:45:10
	 */
	public static String getTime() {
		return LocalDateTime.now().format(FORMAT);
	}
}
