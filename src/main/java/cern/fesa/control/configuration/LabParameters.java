package cern.fesa.control.configuration;

/**
 * Settings of the lab.
 */
public class LabParameters {

	/**
	 * When true, class designs in development are validated as strictly as operational ones. Off
	 * unless the system property <code>validation.developmentLikeOperational</code> is true.
	 */
	public static boolean VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = Boolean.getBoolean("validation.developmentLikeOperational");
}
