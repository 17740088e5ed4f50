package cern.fesa.control.version;

/**
 * Format of a version: PRODUCTION or DEVELOPMENT.
 */
public enum VersionFormat {
    PRODUCTION("PRODUCTION"),
    DEVELOPMENT("DEVELOPMENT");
    private final String format;

    VersionFormat(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        // Returns the label, which matches the constant name.
        return format;
    }
}
