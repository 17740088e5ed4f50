package cern.fesa.control.release;

import cern.fesa.control.version.VersionFormat;

/**
 * A named release target with its version format, dev-release and production flags, and an
 * optional database environment name. ReleaseManager lists the environments and holds the current
 * one, which may be null. setEnvironment sets name and format in one call.
 */
public interface ReleaseEnvironment {


	/**
	 * Return the name of the ReleaseEnvironment
	 *
	 * @return name
	 */
	String getName();

	/**
	 * Return the {@link VersionFormat} for the environment
	 *
	 * @return versionFormat
	 */
	VersionFormat getVersionFormat();

	/**
	 * Return true if the environment manages the dev release
	 *
	 * @return devReleaseAllowed
	 */
	boolean isDevReleaseAllowed();

	/**
	 * Return true if the environment is for production
	 *
	 * @return productionEnvironment
	 */
	boolean isProductionEnvironment();

	/**
	 * Set the {@link VersionFormat}
	 *
	 * @param versionFormat
	 */
	void setVersionFormat(VersionFormat versionFormat);


	/**
	 * Set the name of the Environment
	 *
	 * @param name
	 */
	void setName(String name);


	/**
	 * Set if the environment manages dev release
	 *
	 * @param devReleaseAllowed
	 */
	void setDevReleaseAllowed(boolean devReleaseAllowed);

	/**
	 * Set if the environment should be a production environment
	 *
	 * @param productionEnvironment
	 */
	void setProductionEnvironment(boolean productionEnvironment);


	/**
	 * Set the name and versionFormat with a single method
	 *
	 * @param name
	 * @param versionFormat
	 */
	void setEnvironment(String name, VersionFormat versionFormat);

	/**
	 * Get the database environment if the Release Environment was configured to add a database environment.
	 * @return environment name
	 */
	String getDatabaseEnvironment();
	
	/**
	 * Set the database environment that should be used if the Release Environment configuration enabled the usage of databases. 
	 * @param databaseEnvironment
	 */
	void setDatabaseEnvironment(String databaseEnvironment);

}
