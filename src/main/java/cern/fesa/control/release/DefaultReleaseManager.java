package cern.fesa.control.release;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing a default implementation of the {@link ReleaseManager}.
 */
public class DefaultReleaseManager implements ReleaseManager
{
    /**
     * Logger shared by all release managers of this type.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultReleaseManager.class);

    /**
     * FESA parameters for the release.
     */
    protected static final String RELEASE_PARAMS = "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO";

    /**
     * Class default locations from environment root.
     */
    protected static final String CLASS_LOCATION = "fesa-class/";

    /**
     * Deploy-unit default locations from environment root.
     */
    protected static final String DEPLOY_LOCATION = "fesa-deploy-unit/";

    /**
     * Extension used both for the navigator zip in the FEC folder and for its released copy.
     */
    private static final String ZIP_EXTENSION = ".zip";

    /**
     * Resource locator.
     */
    private ResourceLocator resourceLocator;

    /**
     * Database manager the documents are exported to.
     */
    private DataBaseManager dataBaseManager;

    /**
     * Locations of the release (may be windows format).
     */
    private String releaseLocation;

    /**
     * Destination of the compiled resources.
     */
    private String binaryLocation;

    /**
     * Details which environments are release is allowed to.
     */
    protected List<ReleaseEnvironment> releaseEnvironments;

    /**
     * Currently selected release environment.
     */
    protected ReleaseEnvironment currentReleaseEnvironment;

    /**
     * @param resourceLocator resource locator.
     */
    public void setResourceLocator(ResourceLocator resourceLocator)
    {
        this.resourceLocator = resourceLocator;
    }

    /**
     * @param dataBaseManager database manager the documents are exported to.
     */
    public void setDataBaseManager(DataBaseManager dataBaseManager)
    {
        this.dataBaseManager = dataBaseManager;
    }

    /**
     * @param releaseEnvironments details of releasing to different environments.
     */
    public void setReleaseEnvironments(List<ReleaseEnvironment> releaseEnvironments)
    {
        this.releaseEnvironments = releaseEnvironments;
    }

    @Override
    public void setCurrentReleaseEnvironment(ReleaseEnvironment releaseEnvironment)
    {
        this.currentReleaseEnvironment = releaseEnvironment;
    }

    @Override
    public List<ReleaseEnvironment> getReleaseEnvironments()
    {
        return releaseEnvironments;
    }

    /**
     * Set the path to the releases.
     * 
     * @param releaseLocation
     */
    public void setReleaseLocation(String releaseLocation)
    {
        this.releaseLocation = releaseLocation;
        // A separator is appended so the path getters can concatenate; for example "/rel" plus
        // "fesa-class/" gives "/rel/fesa-class/". The value must not be null.
        if (!releaseLocation.endsWith(File.separator))
        {
            this.releaseLocation += File.separator;
        }
    }

    /**
     * Set the path to the binaries.
     * 
     * @param binaryLocation
     */
    public void setBinaryLocation(String binaryLocation)
    {
        this.binaryLocation = binaryLocation;
        // Same rule as the release location: binary paths always end in a separator before the
        // suffix is appended.
        if (!binaryLocation.endsWith(File.separator))
        {
            this.binaryLocation += File.separator;
        }
    }

    @Override
    public File getClassReleaseLocation()
    {
        File relLoc = new File(releaseLocation);
        // CLASS_LOCATION ends in "/", so the result names the folder itself.
        return new File(relLoc, CLASS_LOCATION);
    }

    @Override
    public File getDeployUnitReleaseLocation()
    {
        File relLoc = new File(releaseLocation);
        return new File(relLoc, DEPLOY_LOCATION);
    }

    /**
     * The cpu's folder in the class binary path, e.g. "/bin/fesa-class/L867".
     */
    @Override
    public File getClassBinaryLocation(String cpu)
    {
        return new File(getClassBinaryPath(), cpu);
    }

    /**
     * The cpu's folder in the deploy-unit binary path, e.g. "/bin/fesa-deploy-unit/L867".
     */
    @Override
    public File getDeployUnitBinaryLocation(String cpu)
    {
        return new File(getDeployUnitBinaryPath(), cpu);
    }

    @Override
    public String getClassReleasePath()
    {
        return releaseLocation + CLASS_LOCATION;
    }

    @Override
    public String getDeployUnitReleasePath()
    {
        return releaseLocation + DEPLOY_LOCATION;
    }

    @Override
    public String getClassBinaryPath()
    {
        return binaryLocation + CLASS_LOCATION;
    }

    @Override
    public String getDeployUnitBinaryPath()
    {
        return binaryLocation + DEPLOY_LOCATION;
    }

    /**
     * Only the CPU shapes the command; make runs in the project root. Any failure is reported with
     * the document, CPU and FEC.
     */
    @Override
    public void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec, boolean RTusage)
            throws FesaException
    {
        LOGGER.debug("Releasing {} for CPU {} on FEC {}", fesaDocument, cpu, fec);
        try
        {
            File projectRoot = fesaDocument.getProjectPath();
            // Example: CPU "L867" gives "make SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1
            // CLASS_DEPS=PRO CPU=L867".
            ProcessUtils.launchProcess("make " + releaseParams(cpu), projectRoot);
        }
        catch (Exception e)
        {
            throw new FesaException("Could not release " + fesaDocument + " for CPU " + cpu + " on FEC " + fec, e);
        }
    }

    /**
     * Releases each document, in the given order, on every cpu of the set at the same index. With
     * ignoreErrors, a failed release is logged and skipped instead of thrown.
     */
    @Override
    public void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean ignoreErrors)
            throws FesaException
    {
        for (int i = 0; i < fesaDocuments.size(); i++)
        {
            FesaDocument fesaDocument = fesaDocuments.get(i);
            for (String cpu : cpusSets.get(i))
            {
                try
                {
                    release(fesaDocument, cpu);
                }
                catch (FesaException e)
                {
                    if (!ignoreErrors)
                    {
                        throw e;
                    }
                    LOGGER.error("Release of {} for CPU {} failed; going on", fesaDocument, cpu, e);
                }
            }
        }
    }

    @Override
    public void releaseBeans(String className, Version version) throws FesaException
    {
        throw new UnsupportedOperationException("Beans release must be implemented in lab specific parts");
    }

    /**
     * Copies the <fec>.zip prepared in the instance's FEC folder to fecs/<deploy-unit>/ under the
     * deploy-unit release location.
     */
    @Override
    public void releaseNavigator(FesaDocument fesaDocument) throws FesaException
    {
        // Zip file is in FEC folder with same name
        File fec = fesaDocument.getParentFile();
        File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);

        // Get DU name, FEC name and instance name
        String duName = fec.getParentFile().getParentFile().getParentFile().getName();
        String fecName = fec.getName();
        String instanceName = fesaDocument.getName();

        // The zip comes from an earlier preparation step; without it nothing is copied.
        if (!zipFile.exists())
        {
            throw new FesaException("Preparation for " + instanceName + " must be done before launching the navigator");
        }

        // Navigator configuration file must be in the release path
        File destRoot = getDeployUnitReleaseLocation();

        // FEC name and instance name are joined with no separator; for example "fec1" and "A" give
        // "fec1A.zip".
        File dest = new File(destRoot, "fecs" + "/" + duName + "/" + fecName + instanceName + ZIP_EXTENSION);
        // Creates the fecs/<deploy-unit> folder so the copy has a target; an existing copy is
        // replaced.
        dest.getParentFile().mkdirs();

        try
        {
            LOGGER.debug("copy {} to {}", zipFile, dest);
            Files.copy(zipFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            throw new FesaException("Could not release navigator config file: " + e.getMessage(), e);
        }
    }

    /**
     * Checks for a <location>/<name>/<version> folder. Types other than class and deploy-unit are
     * rejected.
     */
    @Override
    public boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException
    {
        File location;
        if (type == ProjectType.CLASS_PROJECT)
        {
            location = getClassBinaryLocation(cpu);
        }
        else if (type == ProjectType.DEPLOY_UNIT_PROJECT)
        {
            location = getDeployUnitBinaryLocation(cpu);
        }
        else
        {
            throw new FesaException("FesaDocument is not class nor deploy unit; cannot check if it is released.");
        }

        File fesaEntityPath = new File(location, name + File.separator + version.toString());
        return fesaEntityPath.exists();
    }

    /**
     * A TreeSet orders by DependencyContainer.compareTo and drops any entry that compares as 0, so
     * only the first of several documents with the same project name is kept.
     */
    @Override
    public SortedSet<DependencyContainer> sortForRelease(List<FesaDocument> fesaDocuments)
    {
        // Using a tree set, which sorts and discards duplicates based on given (and self-written) comparator
        SortedSet<DependencyContainer> containers = new TreeSet<DependencyContainer>();
        for (FesaDocument d : fesaDocuments)
        {
            containers.add(new DependencyContainer(d));
        }
        return containers;
    }

    /**
     * @return release parameters.
     */
    protected String releaseParams(String cpu)
    {
        // The CPU part begins with a space, so it appends directly to the fixed parameters.
        return RELEASE_PARAMS + releaseCpuParam(cpu);
    }

    /**
     * @return release cpu param to lock the CPU against.
     */
    protected String releaseCpuParam(String cpu)
    {
        return " CPU=" + cpu;
    }

	/**
	 * Hands the database environment, then the document to the database manager; a failed export
	 * is logged and gives false.
	 */
	@Override
	public boolean exportAllToDatabase(FesaDocument fesaDocument, String dataBaseEnvironment)
	{
		try {
			dataBaseManager.setReleaseDatabase(dataBaseEnvironment);
			return dataBaseManager.export(fesaDocument);
		} catch (FesaException e) {
			LOGGER.error("Could not export {} to the database", fesaDocument, e);
			return false;
		}
	}

	/**
	 * Runs the make release once for each FEC.
	 */
	@Override
	public void release(FesaDocument fesaDocument, String cpu, List<String> fecs, boolean RTusage)
			throws FesaException {
		for (String fec : fecs) {
			release(fesaDocument, cpu, null, fec, RTusage);
		}
	}

    /**
     * The default manager has no precheck, so every release passes.
     */
    @Override
    public boolean precheckRelease(File projectRoot, String cpu)
    {
        return true;
    }

    /**
     * Runs the make release with no FEC.
     */
    @Override
    public void release(FesaDocument fesaDocument, String cpu) throws FesaException
    {
        release(fesaDocument, cpu, null, null, false);
    }

    @Override
    public ReleaseEnvironment getCurrentReleaseEnvironment()
    {
        return currentReleaseEnvironment;
    }
}
