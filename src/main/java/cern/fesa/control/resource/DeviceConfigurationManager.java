package cern.fesa.control.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Knows the accelerators of each timing domain and the zones of each accelerator, as listed in
 * the data file device-configuration.properties beside this class.
 */
public class DeviceConfigurationManager {

	private static final String TIMING_DOMAIN_PREFIX = "timing-domain.";

	private static final String ACCELERATOR_PREFIX = "accelerator.";

	private final Properties configuration = new Properties();

	/**
	 * Reads the data file.
	 */
	public DeviceConfigurationManager() {
		try (InputStream in = DeviceConfigurationManager.class.getResourceAsStream("device-configuration.properties")) {
			configuration.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read the device configuration", e);
		}
	}

	/**
	 * @param timingDomain a timing domain
	 * @return its accelerators, sorted; empty for an unknown timing domain
	 */
	public SortedSet<String> getAccelerators(String timingDomain) {
		return getList(TIMING_DOMAIN_PREFIX + timingDomain);
	}

	/**
	 * @param accelerator an accelerator
	 * @return its zones, sorted; empty for an unknown accelerator
	 */
	public SortedSet<String> getAcceleratorZones(String accelerator) {
		return getList(ACCELERATOR_PREFIX + accelerator);
	}

	private SortedSet<String> getList(String key) {
		SortedSet<String> values = new TreeSet<String>();
		String list = configuration.getProperty(key, "").trim();
		if (!list.isEmpty()) {
			values.addAll(Arrays.asList(list.split("\\s*,\\s*")));
		}
		return values;
	}
}
