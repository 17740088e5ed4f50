package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

/**
 * Version of a class or deploy unit, written <code>major.minor.tiny</code> (e.g. 1.2.0).
 */
public class Version {

	private final int major;

	private final int minor;

	private final int tiny;

	/**
	 * @param version text of the form major.minor.tiny
	 * @throws FesaException if the text is not of that form
	 */
	public Version(String version) throws FesaException {
		String[] parts = version == null ? new String[0] : version.trim().split("\\.");
		if (parts.length != 3) {
			throw new FesaException("Version '" + version + "' is not of the form major.minor.tiny");
		}
		try {
			major = Integer.parseInt(parts[0]);
			minor = Integer.parseInt(parts[1]);
			tiny = Integer.parseInt(parts[2]);
		} catch (NumberFormatException e) {
			throw new FesaException("Version '" + version + "' is not of the form major.minor.tiny", e);
		}
	}

	/**
	 * @return the text used as the name of the version's tag folder in the repository.
	 */
	public String toSVNFormat() {
		return toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Version)) {
			return false;
		}
		Version other = (Version) obj;
		return major == other.major && minor == other.minor && tiny == other.tiny;
	}

	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + tiny;
	}

	/**
	 * @return the version as major.minor.tiny.
	 */
	@Override
	public String toString() {
		return major + "." + minor + "." + tiny;
	}
}
