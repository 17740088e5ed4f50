package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Releases class and deploy unit documents and answers release queries. ReleaseChecker relies on
 * sortForRelease for the release order and batch contents, on isReleased to refuse a version
 * already released for a cpu, and on precheckRelease for a readiness test per project and cpu.
 * Release and binary locations are offered both as File and as path String.
 */
public interface ReleaseManager {

	/**
	 * Get the folder where the released xml files are stored.
	 *
	 * @return location of the class released xml files.
	 */
	File getClassReleaseLocation();

	/**
	 * Get the folder where the released xml files are stored.
	 *
	 * @return location of the deploy unit released xml files.
	 */
	File getDeployUnitReleaseLocation();

	/**
	 * Get the location of the class binary files.
	 *
	 * @param cpu the CPU
	 *
	 * @return location of the class binary files.
	 */
	File getClassBinaryLocation(String cpu);

	/**
	 * Get the location of the deploy unit binary files.
	 *
	 * @param cpu the CPU
	 *
	 * @return location of the deploy unit binary files.
	 */
	File getDeployUnitBinaryLocation(String cpu);

	/**
	 * Get the folder where the released xml files are stored.
	 *
	 * @return location of the class releases
	 */
	String getClassReleasePath();

	/**
	 * Get the folder where the released xml files are stored.
	 *
	 * @return location of the deploy unit releases
	 */
	String getDeployUnitReleasePath();

	/**
	 * Get the location of the class binary files.
	 *
	 * @return location of the class binary files
	 */
	String getClassBinaryPath();

	/**
	 * Get the location of the deploy unit binary files.
	 *
	 * @return location of the deploy unit binary files
	 */
	String getDeployUnitBinaryPath();

	/**
	 * Get the list of ReleaseEnvironment
	 *
	 * @return list of environments
	 */
	List<ReleaseEnvironment> getReleaseEnvironments();


	/**
	 * Get the current Release Environment
	 *
	 * @return current environment (or null if no environment)
	 */
	ReleaseEnvironment getCurrentReleaseEnvironment();

	/**
	 * Set the current release environment
	 *
	 * @param releaseEnvironment the releaseEnvironment
	 */
	public void setCurrentReleaseEnvironment(ReleaseEnvironment releaseEnvironment);


	/**
	 * Release a document.
	 *
	 * @param document the document
	 * @param cpu the CPU
	 * @throws FesaException
	 */
	void release(FesaDocument document, String cpu) throws FesaException;

	/**
	 * Release a document.
	 *
	 * @param document
	 * @param cpu
	 * @param fec
	 * @param nextVersion next version
	 * @throws FesaException
	 */
	void release(FesaDocument document, String cpu, String nextVersion, String fec, boolean release) throws FesaException;

	/**
	 * Overload taking a single cpu, a list of FECs and an overwrite flag. Failures are reported as
	 * FesaException.
	 */
	void release(FesaDocument document, String cpu, List<String> fecs, boolean forceOverwrite) throws FesaException;

	/**
	 *
	 * Releases a set (class and/or deploy units) of documents.
	 *
	 * @param documents the documents to release
	 * @param cpuSets a list of sets, each set containing the targets to release
	 * @param ignoreErrors true to ignore errors
	 * @throws FesaException
	 */
	void releaseDependentEntities(List<FesaDocument> documents, List<Set<String>> cpuSets, boolean ignoreErrors) throws FesaException;

	/**
	 * Release the beans of a document.
	 *
	 * @param name
	 * @param version
	 * @throws FesaException
	 */
	void releaseBeans(String name, Version version) throws FesaException;

	/**
	 * Release the FESA beans used by the navigator-export.
	 *
	 * @param document
	 */
	void releaseNavigator(FesaDocument document) throws FesaException;


    /**
     * Check if a document is released or not.
     *
     * @param name The name of the document
     * @param version The version of the document
     * @param projectType The type of the project
     * @param cpu The cpu
     * @return true if the document is released
     */
    boolean isReleased(String name, Version version, ProjectType projectType, String cpu) throws FesaException;

    /**
	 *
	 * Check if a document is ready for release on a given cpu.
	 *
	 * @param projectLocation the location of the project
	 * @param cpu the cpu on which to precheck
	 * @return true if is ready for release
	 */
    boolean precheckRelease(File projectLocation, String cpu);

    /**
     *
     * Order a List of documents so they can be released in order.
     *
     * @param documents
     * @return the sorted list
     */
    SortedSet<DependencyContainer> sortForRelease(List<FesaDocument> documents);

    /**
     * Export all contents of {@link FesaDocument} to database.
     *
     * @param document the document to export
     * @param dataBaseEnvironment the database environment
     * @return true if exported ok
     */
	boolean exportAllToDatabase(FesaDocument document, String dataBaseEnvironment);
}
