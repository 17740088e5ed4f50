package cern.fesa.control.resource;

/**
 * Hands the repository manager the credentials to access the repository with.
 */
public interface CredentialProvider {

	/** @return the user name to log in to the repository with */
	String getUserName();

	/** @return the password of that user */
	String getPassword();
}
