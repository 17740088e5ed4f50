package cern.fesa.control.resource;

/**
 * Gives the user name and password to log in to the repository with, when the repository refuses
 * the cached or anonymous credentials. The library's caller hands it in.
 */
public interface CredentialProvider {

	/**
	 * @return the user name
	 */
	String getUserName();

	/**
	 * @return the password
	 */
	String getPassword();
}
