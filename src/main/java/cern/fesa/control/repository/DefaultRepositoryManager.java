package cern.fesa.control.repository;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * 
 * Class that wraps interaction with SVN repository
 * 
 */
public class DefaultRepositoryManager implements RepositoryManager {

	// SLF4J Logger
	private static final Logger LOGGER = LoggerFactory
			.getLogger(DefaultRepositoryManager.class);

	/**
	 * The entries are separated by newlines, the form svn:ignore stores. The ignore checks and
	 * setup split this value on "\n".
	 */
	private static final String IGNORE = "bin\nbuild\nprecompiled\ngenerated";

	// SVN repository structure
	private static final String TRUNK = "trunk/";

	private static final String BRANCHES = "branches/";

	private static final String TAGS = "tags/";

	private static final String CLASS = "/class";

	private static final String DEPLOY_UNIT = "/deploy-unit";

	// Repository URL
	private String repositoryUrl;

	// SVN client manager
	private SVNClientManager client;

	// Authentication credentials
	private CredentialProvider credentialProvider;

	/**
	 * Set repository URL
	 * 
	 * @param repositoryUrl
	 *            repository URL
	 */
	public void setRepositoryUrl(final String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	/**
	 * Set user credentials to access repository
	 * 
	 * @param credentialProvider
	 *            CredentialProvider
	 */
	public void setCredentialProvider(
			final CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#getProjectsRepositoryLocation(cern.fesa.model.type.ProjectType)
	 */
	public String getProjectsRepositoryLocation(ProjectType type)
			throws FesaException {
		try {
			// An empty name skips the project and folder segments, giving the base URL followed by
			// /class or /deploy-unit.
			return createRemoteURL("", type).toDecodedString();
		} catch (SVNException | FesaException e) {
			// FesaException is caught as well, so every failure is rethrown under this one
			// message.
			throw new FesaException("Could not create repository location", e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#doesProjectExist(String
	 *      , ProjectType)
	 */
	public boolean doesProjectExist(final String projectName,
			final ProjectType projectType) throws FesaException {
		LOGGER.debug("Check if project with name {} already exists in repository",
				projectName);

		// The client is created lazily. The first call of any operation therefore may fail on
		// authentication.
		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			final SVNURL url = createRemoteURL(projectName, projectType);

			// Revision -1 asks SVNKit for HEAD. The session is rooted at the URL, so "." checks
			// the URL itself.
			return (SVNNodeKind.NONE != client.createRepository(url, true)
					.checkPath(".", -1));
		} catch (SVNException e) {
			throw new FesaException("Could not check if project with name "
					+ projectName + " already exists in repository", e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#doesProjectExist(String)
	 */
	public boolean doesProjectExist(final String url) throws FesaException {
		LOGGER.debug("Check if URL {} exists in repository", url);

		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			final SVNURL svnURL = SVNURL.parseURIEncoded(url);

			// The URL must already be URI-encoded. A string that cannot be parsed surfaces as a
			// FesaException.
			return (SVNNodeKind.NONE != client.createRepository(svnURL, true)
					.checkPath(".", -1));
		} catch (SVNException e) {
			throw new FesaException("Could not check if URL " + url
					+ " exists in repository", e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#doesTagExist(String,
	 *      ProjectType, Version)
	 */
	public boolean doesTagExist(final String projectName,
			final ProjectType projectType, final Version version)
			throws FesaException {
		LOGGER.debug("Check if project {} is already tagged for version {}", projectName, version);

		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			final SVNURL url = createRemoteURL(projectName, projectType, TAGS,
					version);

			return (SVNNodeKind.NONE != client.createRepository(url, true)
					.checkPath(".", -1));
		} catch (SVNException e) {
			throw new FesaException(
					"Could not check if project " + projectName
							+ " is already tagged for version " + version, e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#deleteTag(String,
	 *      ProjectType, Version, String)
	 */
	public void deleteTag(String projectName, ProjectType projectType,
			Version version, String message) throws FesaException {
		LOGGER.debug("Delete {} project tag with version {}", projectName, version);

		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			final SVNURL url = createRemoteURL(projectName, projectType, TAGS,
					version);

			// Deleting by URL commits immediately on the server with the given message. No working
			// copy is involved.
			client.getCommitClient().doDelete(new SVNURL[] { url }, message);
		} catch (SVNException e) {
			throw new FesaException("Could not delete " + projectName
					+ " tag " + version, e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#isProjectWorkingCopy(java
	 *      .io.File)
	 */
	public boolean isProjectWorkingCopy(final File projectRoot)
			throws FesaException {
		LOGGER.debug("Check if {} is a working copy", projectRoot.getName());
		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			String id = client.getWCClient().doGetWorkingCopyID(projectRoot,
					"");
			// This relies on the exact text returned for an unversioned directory. Any other text,
			// including an ID for a mixed-revision or switched copy, counts as a working copy.
			return !id.equals("Unversioned directory");
		} catch (SVNException e) {
			throw new FesaException("Could not check if " + projectRoot
					+ " is a working copy", e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#getProjectBranch(java
	 *      .io.File)
	 */
	public String getProjectBranch(final File projectRoot)
			throws FesaException {
		LOGGER.debug("Check if {} is in a branch", projectRoot.getName());
		if (isProjectWorkingCopy(projectRoot)) {
			try {
				// Get working copy URL
				SVNURL repoUrl = client.getWCClient()
						.doInfo(projectRoot, SVNRevision.HEAD).getURL();

				String repoPath = repoUrl.getPath();
				// The prefix is built by plain concatenation, so it matches only when the path of
				// repositoryUrl ends with '/'. For example, a path of "/repo/" gives
				// "/repo/branches/".
				String branchesPath = new URL(repositoryUrl).getPath() + BRANCHES;
				if (!repoPath.startsWith(branchesPath)) {
					return null;
				}
				// Worked example: a remaining path of "proj/b1" gives lastIndexOf('/') = 4, so the
				// start index is 5 and the branch name is "b1". Only the last segment is returned,
				// so "proj/x/b1" also yields "b1".
				repoPath = repoPath.substring(branchesPath.length());
				// Extract branch name
				int branchStartIndex = repoPath.lastIndexOf('/') + 1;
				String branchName = repoPath.substring(branchStartIndex);
				// A start index of 0 means the path has no '/' left, as with "proj" taken directly
				// under branches. An empty name means the path ends with '/'. Both throw.
				if (branchStartIndex == 0 || branchName.length() == 0 || branchName.indexOf('/') != -1) {
					throw new FesaException("Could not extract branch name from string "
							+ repoPath);
				}
				return branchName;
			} catch (Exception e) {
				throw new FesaException("Could not check if " + projectRoot
						+ " is a branch", e);
			}
		} else {
			return null;
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#isProjectBranchWorkingCopy(java
	 *      .io.File)
	 */
	public boolean isProjectBranchWorkingCopy(final File projectRoot)
			throws FesaException {
		// This can throw for a working copy under branches whose path cannot be parsed, rather
		// than returning false.
		String branchName = getProjectBranch(projectRoot);
		if (branchName != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#projectStatus(java.io.File)
	 */
	public List<File> projectStatus(final File projectRoot) throws FesaException {
		LOGGER.debug("Check status for {}", projectRoot.getName());

		if (client == null) {
			// Create SVN client
			createClient();
		}

		// Both sides of the prefix comparison below are canonical, so symlinks and ".." segments
		// do not stop a file from being recognised as inside the project.
		final File projectCanonical;
		try {
			projectCanonical = projectRoot.getCanonicalFile();
		} catch (IOException e) {
			final String message = "Error getting canonical path of " + projectRoot.getPath();
			LOGGER.error(message, e);
			throw new FesaException(message);
		}

		// List of files changed
		final List<File> fileList = new ArrayList<File>();

		ISVNStatusHandler handler = new ISVNStatusHandler() {

			/**
			 * @see org.tmatesoft.svn.core.wc.ISVNStatusHandler#handleStatus(SVNStatus)
			 */
			public void handleStatus(SVNStatus status) throws SVNException {
				// Node status, so added folders and pending deletions count too. Every local state
				// other than normal or ignored is reported, including unversioned, added, modified,
				// deleted and missing entries.
				SVNStatusType statusType = status.getNodeStatus();
				if (statusType != SVNStatusType.STATUS_NORMAL
						&& statusType != SVNStatusType.STATUS_IGNORED) {
					File f = status.getFile();
					if (f.isAbsolute()) {
						try {
							f = f.getCanonicalFile();
							if (f.equals(projectCanonical)) {
								// The root itself, e.g. with a changed svn:ignore, is stored as ".".
								f = new File(".");
							} else if (f.getPath().startsWith(projectCanonical.getPath())) {
								// The extra 1 drops the separator after the root. With root
								// "/ws/p" and file "/ws/p/src/a.xml", the stored path is
								// "src/a.xml".
								f = new File(f.getPath()
										.substring(projectCanonical.getPath().length() + 1));
							} else {
								// A file outside the project root is kept as its absolute
								// canonical path.
								LOGGER.warn("Expected file " + f.getPath() + " to start with " + projectCanonical.getPath());
							}
						} catch (IOException e) {
							// If canonicalisation fails, the file is still added, using the path
							// SVNKit reported.
							final String message = "Error getting canonical path of " + f.getPath();
							LOGGER.error(message, e);
						}
					}
					fileList.add(f);
				}
			}
		};
		try {
			// This is local status only, with no remote check. Ignored items are excluded, and
			// externals are collected from parent directories.
			client.getStatusClient().doStatus(projectRoot, null,
					SVNDepth.INFINITY, false, false, false, true, handler, null);
			return fileList;
		} catch (SVNException e) {
			throw new FesaException("Could not check status for "
					+ projectRoot.getName(), e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#getMissingFiles(java.io.File)
	 */
	public List<File> getMissingFiles(final File projectRoot) throws FesaException {
		LOGGER.debug("Get missing files for {}", projectRoot.getName());

		if (client == null) {
			// Create SVN client
			createClient();
		}

		// List of missing files
		final List<File> fileList = new ArrayList<File>();

		ISVNStatusHandler handler = new ISVNStatusHandler() {

			/**
			 * @see org.tmatesoft.svn.core.wc.ISVNStatusHandler#handleStatus(SVNStatus)
			 */
			public void handleStatus(SVNStatus status) throws SVNException {
				// Node status is checked rather than contents status, so missing directories are
				// listed too. These paths are added as SVNKit reports them and are not made
				// relative.
				if (status.getNodeStatus() == SVNStatusType.STATUS_MISSING) {
					fileList.add(status.getFile());
				}
			}
		};
		try {
			client.getStatusClient().doStatus(projectRoot, null,
					SVNDepth.INFINITY, false, false, false, true, handler, null);
			return fileList;
		} catch (SVNException e) {
			throw new FesaException("Could not check status for "
					+ projectRoot.getName(), e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#shareProject(java.io.File
	 *      , ProjectType, boolean)
	 */
	public void shareProject(final File projectRoot,
			final ProjectType projectType, final boolean deep)
			throws FesaException {
		LOGGER.debug("Share project {} in repository", projectRoot.getName());

		if (client == null) {
			// Create SVN client
			createClient();
		}

		final String projectName = projectRoot.getName();

		try {
			final SVNURL url = createRemoteURL(projectName, projectType);

			final String commitMessage = "Share project " + projectName
					+ " into fesa repository";
			shareProject(projectRoot, url, commitMessage, deep);
		} catch (SVNException e) {
			throw new FesaException("Could not share project "
					+ projectRoot.getName() + " in repository", e);
		}

	}

	/**
	 * 
	 * @param projectRoot
	 *            project root
	 * @param url
	 *            repository URL
	 * @param commitMessage
	 *            commit message
	 * @param deep
	 *            if true, import the whole project tree, otherwise only the
	 *            project folder itself
	 * @throws FesaException
	 *             if error
	 */
	protected void shareProject(final File projectRoot, final SVNURL url,
			final String commitMessage, final boolean deep)
			throws FesaException {
		if (client == null) {
			// Create SVN client
			createClient();
		}

		// EMPTY imports only the project folder itself. Its files then stay unversioned after the
		// checkout below.
		SVNDepth depth = SVNDepth.EMPTY;
		if (deep) {
			depth = SVNDepth.INFINITY;
		}

		SVNCommitClient commitClient = client.getCommitClient();
		try {
			// Import the new project into the repository
			commitClient.doImport(projectRoot, url, commitMessage, null, true,
					true, depth);

			// Checkout the project to be used as a working copy
			SVNUpdateClient updateClient = client.getUpdateClient();

			// Unversioned obstructions are allowed, so checking out over the existing local folder
			// turns it into a working copy without moving its files. This must follow the import,
			// because the URL only exists once the import has committed.
			updateClient.doCheckout(url, projectRoot, SVNRevision.HEAD,
					SVNRevision.HEAD, SVNDepth.INFINITY, true);

			// Configure svn ignore settings
			configureIgnore(projectRoot);

			// Configure XML MIME file type
			configureXMLMIMEFileType(projectRoot);
		} catch (SVNException e) {
			throw new FesaException("Could not share project "
					+ projectRoot.getName() + " in repository", e);
		}

	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#checkout(String,
	 *      File)
	 */
	public void checkout(final String url, final File destination)
			throws FesaException {

		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			SVNUpdateClient updateClient = client.getUpdateClient();
			final SVNURL svnURL = SVNURL.parseURIEncoded(url);

			updateClient.doCheckout(svnURL, destination, SVNRevision.HEAD,
					SVNRevision.HEAD, SVNDepth.INFINITY, true);
		} catch (SVNException e) {
			throw new FesaException("Could not checkout URL " + url
					+ " to destination " + destination.getAbsolutePath(), e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#commit(java.io.File,
	 *      String, boolean)
	 */
	public void commit(final File path, final String commitMessage,
			final boolean recursive) throws FesaException {

		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			SVNCommitClient commitClient = client.getCommitClient();

			final SVNDepth depth;

			if (recursive) {
				depth = SVNDepth.INFINITY;
			} else {
				// A non-recursive commit still uses IMMEDIATES, so the direct children of the path
				// are included.
				depth = SVNDepth.IMMEDIATES;
			}

			// Commit changes to repository
			commitClient.doCommit(new File[] { path }, false, commitMessage,
					null, null, false, false, depth);
		} catch (SVNException e) {
			throw new FesaException("Could not commit "
					+ path.getAbsolutePath(), e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#add(java.io.File[])
	 */
	public void add(final File[] files) throws FesaException {
		LOGGER.debug("Add files {} in repository");

		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			// Add files
			SVNWCClient wcClient = client.getWCClient();

			// Paths that are already versioned do not fail with force set. Unversioned parent
			// directories are added as well, and ignored files are skipped.
			wcClient.doAdd(files, true, false, true, SVNDepth.INFINITY, true,
					false, true);
		} catch (SVNException e) {
			throw new FesaException("Could not add files in repository", e);
		}
	}
	
	/**
	 * @see cern.fesa.control.repository.RepositoryManager#addSingleDirectory(java.io.File)
	 */
	public void addSingleDirectory(final File directory) throws FesaException {
		LOGGER.debug("Add directory {} in repository", directory);

		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			// Add directory
			SVNWCClient wcClient = client.getWCClient();

			// EMPTY adds only the directory entry and none of its contents.
			wcClient.doAdd(new File[] {directory}, true, false, true, SVNDepth.EMPTY, true,
					false, true);
		} catch (SVNException e) {
			throw new FesaException("Could not add directory in repository", e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#isIgnoreConfigured(File)
	 */
	public boolean isIgnoreConfigured(final File projectRoot)
			throws FesaException {
		if (client == null) {
			// Create SVN client
			createClient();
		}

		SVNWCClient wcClient = client.getWCClient();

		try {
			SVNPropertyData propertyData = wcClient.doGetProperty(projectRoot,
					SVNProperty.IGNORE, null, null);
			if (propertyData == null) {
				LOGGER.debug("SVN property svn:ignore is not configured for {}", projectRoot.getName());
				return false;
			}

			// Each default token only has to appear as a substring of the current value. Order and
			// extra entries do not matter, and an entry such as "binary" also satisfies "bin".
			final String[] ignoredTokens = getDefaultSVNIgnore().split("\n");
			final String value = propertyData.getValue().getString();
			for (final String token : ignoredTokens) {
				if (!value.contains(token)) {
					LOGGER.debug("SVN property svn:ignore for {} does not contain {}",
							projectRoot.getName(), token);
					return false;
				}
			}
			return true;
		} catch (SVNException e) {
			throw new FesaException("Could not get svn:ignore property for "
					+ projectRoot.getName(), e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#configureIgnore(java
	 *      .io.File)
	 */
	public void configureIgnore(final File projectRoot)
			throws FesaException {
		configureIgnore(projectRoot, getDefaultSVNIgnore());
		configureSpecificIgnore(projectRoot);
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#configureIgnore(java
	 *      .io.File, String)
	 */
	public void configureIgnore(final File projectRoot,
			final String svnIgnoreString) throws FesaException {
		if (client == null) {
			// Create SVN client
			createClient();
		}

		final SVNPropertyValue svnIgnore = SVNPropertyValue
				.create(svnIgnoreString);

		SVNWCClient wcClient = client.getWCClient();

		try {
			// Each line is also tried as a literal child path of the root. Wildcard patterns
			// therefore never match an existing file and are only set as ignore patterns.
			final String[] ignoredTokens = svnIgnoreString.split("\n");
			for (final String token : ignoredTokens) {
				final File igonredFile = new File(projectRoot, token);
				if (igonredFile.exists()) {
					try {
						// This schedules the versioned path for deletion so the ignore takes
						// effect. An unversioned path makes the call throw, and that exception is
						// swallowed.
						wcClient.doDelete(igonredFile, false, false);
					} catch (SVNException e) {
						// Ignore not versioned resource exception
					}
				}
			}

			// This replaces the whole svn:ignore value on the root only. Entries apply to the
			// root's direct children and not to deeper folders.
			wcClient.doSetProperty(projectRoot, SVNProperty.IGNORE,
					svnIgnore, false, SVNDepth.EMPTY, null, null);
		} catch (SVNException e) {
			throw new FesaException("Could not configure SVN ignore settings for "
					+ projectRoot.getName(), e);
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#configureSpecificIgnore(java
	 *      .io.File)
	 */
	public void configureSpecificIgnore(final File projectRoot)
			throws FesaException {
		// Do nothing the default implementation
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#connect()
	 */
	public void connect() throws FesaException {
		// Create client if needed
		if (client == null) {
			// Create SVN client
			createClient();
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#checkCredential(String
	 *      , String)
	 */
	public void checkCredential(final String userName, final String password)
			throws FesaException {
		LOGGER.debug("Check credential for user {}", userName);
		ISVNAuthenticationManager authManager = SVNWCUtil
				.createDefaultAuthenticationManager(userName, password);

		checkCredential(authManager);
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#resetConnection()
	 */
	public void resetConnection() {
		LOGGER.debug("Reset connection to repository");
		// The next operation re-runs createClient, which checks the credentials again.
		if (client != null) {
			client.dispose();
		}
		client = null;
	}

	/**
	 * Check credential
	 * 
	 * @param authManager
	 *            SVN Authentication manager
	 * @throws FesaException
	 *             if error connecting to repository
	 */
	protected void checkCredential(final ISVNAuthenticationManager authManager)
			throws FesaException {
		try {
			final SVNURL url = SVNURL.parseURIEncoded(repositoryUrl);
			// testConnection forces a session and therefore authentication. Any SVNException,
			// including a network failure, is reported as failed authentication.
			final SVNRepository repository = SVNRepositoryFactory.create(url);
			try {
				repository.setAuthenticationManager(authManager);
				repository.testConnection();
			} finally {
				repository.closeSession();
			}
		} catch (SVNException e) {
			// Error while connecting credentials not ok
			throw new FesaException("Repository authentification failed", e);
		}
	}
	
	/**
	 * Create SVN client
	 * 
	 * @throws FesaException
	 *             if error connecting to SVN repository
	 */
	protected void createClient() throws FesaException {
		LOGGER.debug("Create connection to repository");
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);

		// Cached credentials from the default SVN configuration are tried first. The credential
		// provider is consulted only if those fail, and a second failure propagates to the caller.
		ISVNAuthenticationManager authManager = SVNWCUtil
				.createDefaultAuthenticationManager();
		try {
			checkCredential(authManager);
		} catch (FesaException e) {
			// Default authentication failed - switching to provided credentials
			final String userName = credentialProvider.getUserName();
			final String password = credentialProvider.getPassword();
			authManager = SVNWCUtil.createDefaultAuthenticationManager(
					userName, password);
			checkCredential(authManager);
		}

		// The client is kept until resetConnection, so credentials are checked only on first use.
		client = SVNClientManager.newInstance(options, authManager);
	}

	/**
	 * Get unauthenticated repository
	 * 
	 * @return SVN client manager
	 */
	protected SVNClientManager getUnauthenticatedClient() {
		// When no authenticated client exists, a new unauthenticated manager is built on every
		// call and is not stored.
		if (client != null) {
			return client;
		}
		return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true));
	}

	/**
	 * Creates the remote repository url from baseUrl, project name and project
	 * type
	 * 
	 * @param projectName
	 *            project name
	 * @param projectType
	 *            project type
	 * @return the created repository url
	 * @throws SVNException
	 *             if error creating SVN URL
	 * @throws FesaException
	 *             if error creating the repository URL
	 */
	protected SVNURL createRemoteURL(final String projectName,
			final ProjectType projectType) throws SVNException, FesaException {
		return createRemoteURL(projectName, projectType, TRUNK, null);
	}
	
	/**
	 * Creates the remote repository url from baseUrl, project name and project
	 * type
	 * 
	 * @param projectName
	 *            project name
	 * @param projectType
	 *            project type
	 * @param svnFolder
	 * 				SVN folder, either TRUNK, BRANCHES or TAGS
	 * @param version
	 * 				version to be appended to the URL, or null if not needed
	 * @return the created repository url
	 * @throws SVNException
	 *             if error creating SVN URL
	 * @throws FesaException
	 *             if error creating the repository URL
	 */
	protected SVNURL createRemoteURL(final String projectName,
			final ProjectType projectType, final String svnFolder, Version version) throws SVNException, FesaException {
		// Layout: base, then class or deploy-unit, then project, then folder, then version. For
		// example, a class project "foo" tagged at a version becomes base/class/foo/tags/ followed
		// by version.toSVNFormat().
		SVNURL url = SVNURL.parseURIEncoded(repositoryUrl);

		// Create repository url for the specified project and version
		if (projectType == ProjectType.CLASS_PROJECT) {
			url = url.appendPath(CLASS, true);
		} else {
			// deploy-units
			url = url.appendPath(DEPLOY_UNIT, true);
		}

		// With a null or empty name, the project and folder segments are skipped. A non-null
		// version is still appended directly after the type segment.
		if (projectName != null && !projectName.isEmpty()) {
			// Segments are passed as already URI-encoded, so a project name must not need
			// escaping.
			url = url.appendPath(projectName + "/", true);
			url = url.appendPath(svnFolder + "/", true);
		}
		
		if (version != null) {
			url = url.appendPath(version.toSVNFormat(), true);
		}

		return url;
	}

	/**
	 * Set SVN MIME file type for the project to text/xml
	 * 
	 * @param projectRoot
	 *            the project root
	 */
	public void configureXMLMIMEFileType(final File projectRoot)
			throws FesaException {

		if (client == null) {
			// Create SVN client
			createClient();
		}

		// Get the fesa file
		String projectPath = projectRoot.getAbsolutePath();
		String projectName = projectRoot.getName();

		String filePath = projectPath + File.separator + "src"
				+ File.separator + projectName + ".design";

		File fesaXMLFile = new File(filePath);

		// If design file doesn't exist look for a deploy file
		if (!fesaXMLFile.exists()) {
			// Check for deploy file
			filePath = projectPath + File.separator + "src"
					+ File.separator + projectName + ".deploy";
			fesaXMLFile = new File(filePath);
		}

		// Check that the design or deploy file exist if not do nothing
		if (fesaXMLFile.exists()) {
			SVNPropertyValue svnMIMEType = SVNPropertyValue
					.create("text/xml");

			SVNWCClient wcClient = client.getWCClient();

			try {
				// A shallow share leaves the document and its folder unversioned: it takes no
				// property then.
				if (client.getStatusClient().doStatus(fesaXMLFile.getParentFile(), false).isVersioned()
						&& client.getStatusClient().doStatus(fesaXMLFile, false).isVersioned()) {
					wcClient.doSetProperty(fesaXMLFile, SVNProperty.MIME_TYPE,
							svnMIMEType, false, SVNDepth.EMPTY, null, null);
				}
			} catch (SVNException e) {
				throw new FesaException(
						"Could not configure SVN MIME type for "
								+ projectRoot.getName(), e);
			}
		}
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#delete(java.io.File)
	 */
	@Override
	public void delete(final File repositoryFile) throws FesaException {
		if (client == null) {
			// Create SVN client
			createClient();
		}

		try {
			// Force schedules deletion even when the file has local modifications.
			boolean force = true;
			boolean dryRun = false;

			client.getWCClient().doDelete(repositoryFile, force, dryRun);
		} catch (SVNException e) {
			throw new FesaException("Error deleting file " + repositoryFile, e);
		}
	}

	/**
	 * Get FESA SVN ignore setting
	 * 
	 * @return FESA svn ignore setting
	 */
	public String getDefaultSVNIgnore() {
		return IGNORE;
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#getBeansRepositoryLocation()
	 */
	@Override
	public String getBeansRepositoryLocation() {
		// This implementation has no beans repository.
		return null;
	}

	/**
	 * @see cern.fesa.control.repository.RepositoryManager#isUserAuthenticated(java.lang.String)
	 */
	@Override
	public boolean isUserAuthenticated(String projectName) {
		// This implementation always reports the user as not authenticated.
		return false;
	}

}
