package cern.fesa.control.repository;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;

/**
 * Class that wraps interaction with SVN repository
 * 
 */
public interface RepositoryManager {

	/**
	 * Access to main repository
	 * @param type Project Type
	 * @return Returns Location of main repository,
	 * @throws FesaException If the repository location cannot be created
	 */
	String getProjectsRepositoryLocation(ProjectType type) throws FesaException;

	/**
	 * Access to beans repository
	 * @return Returns location of bean repository, null if none
	 */
	String getBeansRepositoryLocation();
	
	/**
	 * Check existence of a project in repository
	 * 
	 * @param projectName
	 *            project name
	 * @param projectType
	 *            project type
	 * @return true if project exists in main repository, false otherwise
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	boolean doesProjectExist(String projectName, ProjectType projectType)
			throws FesaException;

	/**
	 * Check existence of a URL in repository
	 * 
	 * @param url
	 *            repository URL
	 * @return true if the URL exists in the repository, false otherwise
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	boolean doesProjectExist(String url) throws FesaException;

	/**
	 * Check if the project has already been tagged for the specified version
	 * 
	 * @param projectName
	 *            project name
	 * @param projectType
	 *            project type
	 * @param version
	 *            version to tag
	 * @return true if version tag already exists for the project
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	boolean doesTagExist(String projectName, ProjectType projectType,
			Version version) throws FesaException;

	/**
	 * Delete the tag of a project for the specified version
	 * 
	 * @param projectName
	 *            project name
	 * @param projectType
	 *            project type
	 * @param version
	 *            tagged version
	 * @param message
	 *            commit message
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	void deleteTag(String projectName, ProjectType projectType,
			Version version, String message) throws FesaException;

	/**
	 * Check if the project root is a working copy of a svn project
	 * 
	 * @param projectRoot
	 *            project root folder
	 * @return true if the project has a valid svn working copy, false otherwise
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	boolean isProjectWorkingCopy(File projectRoot) throws FesaException;

	/**
	 * Get the branch the project working copy refers to
	 * @param  projectRoot
	 *            project root folder
	 * @return the branch name, or null if the project is not in a branch
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	String getProjectBranch(File projectRoot) throws FesaException;

	/**
	 * Check if the project URL refers to a branch
	 * @param projectRoot
	 * @return true if the project is contained in the branches
	 * @throws FesaException
	 */
	boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException;

	/**
	 * Check project status i.e. identify local modifications made to project
	 * compared to svn repository version
	 * 
	 * @param projectRoot
	 *            project root folder
	 * @return a list of files changed locally and difference from repository
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	List<File> projectStatus(File projectRoot) throws FesaException;

	/**
	 * Get list of versioned files missing from the working copy.
	 * @param projectRoot project root
	 * @return a list of files missing from the working copy
	 * @throws FesaException if error connecting to repository
	 */
	List<File> getMissingFiles(File projectRoot) throws FesaException;

	/**
	 * Share project i.e. share a project in the svn repository
	 * 
	 * @param projectRoot
	 *            project root folder
	 * @param projectType
	 * 			  project type
	 * @param deep
	 *            if true, import the whole project tree, otherwise only the
	 *            project folder itself
	 * 
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	void shareProject(File projectRoot, ProjectType projectType, boolean deep)
			throws FesaException;

	/**
	 * Checkout project from SVN repository
	 * 
	 * @param destination
	 *            local destination to checkout project
	 * @param url
	 *            repository URL
	 * @throws FesaException
	 *             if error connection to repository
	 */
	void checkout(String url, File destination) throws FesaException;

	/**
	 * Commit changes
	 * 
	 * @param path
	 *            absolute path of local project
	 * @param commitMessage
	 *            commit Message
	 * @param recursive
	 *            true if the the commit is to be performed recursively, false
	 *            otherwise
	 * @throws FesaException
	 *             if error connection to repository
	 */
	void commit(File path, String commitMessage, boolean recursive)
			throws FesaException;

	/**
	 * Add file to working copy
	 * 
	 * @param files
	 *            list of files to add
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	void add(File[] files) throws FesaException;

	/**
	 * Add directory to working copy. This method does not add
	 * recursively all the directory content
	 * 
	 * @param directory
	 *            directory to be added
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	void addSingleDirectory(File directory) throws FesaException;

	/**
	 * Check if Ignore svn property has been configured for a working copy
	 * 
	 * @param projectRoot
	 *            project root folder
	 * @return true if the Ignore has been configured, false otherwise
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	boolean isIgnoreConfigured(File projectRoot) throws FesaException;

	/**
	 * Configure default Ignore setting, then the specific ignore
	 * configuration.
	 * @param projectRoot
	 *            project root folder
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	void configureIgnore(File projectRoot) throws FesaException;

	/**
	 * Configure specific Ignore setting
	 * 
	 * @param projectRoot
	 *            project root folder
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	void configureSpecificIgnore(File projectRoot) throws FesaException;

	/**
	 * Configure Ignore setting
	 * 
	 * @param projectRoot
	 *            project root folder
	 * @param svnIgnore
	 *            Specific Ignore configuration string
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	void configureIgnore(File projectRoot, String svnIgnore)
			throws FesaException;

	/**
	 * Get default SVN ignore string
	 * 
	 * @return default SVN ignore string
	 */
	String getDefaultSVNIgnore();

	/**
	 * Connect to repository, if user is already authenticated, login
	 * is not prompted.
	 * 
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	void connect() throws FesaException;

	/**
	 * Check access credentials to repository
	 * 
	 * @param userName
	 *            username
	 * @param password
	 *            password
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	void checkCredential(String userName, String password) throws FesaException;

	/**
	 * Reset connection to repository
	 */
	void resetConnection();

	/**
	 * Delete file from repository
	 * 
	 * @param repositoryFile
	 *            file to delete in repository
	 * @throws FesaException
	 *             If error during deletion
	 */
	void delete(File repositoryFile) throws FesaException;

	/**
	 * Check if user is authenticated.
	 * @param projectName project name
	 * @return true if the user is authenticated in the repository
	 */
	boolean isUserAuthenticated(String projectName);

	/**
	 * Set the SVN MIME type of the project design or deploy file to text/xml
	 */
	void configureXMLMIMEFileType(File projectRoot) throws FesaException;
}
