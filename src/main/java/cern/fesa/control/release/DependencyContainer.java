package cern.fesa.control.release;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To store information about dependencies of a FESA document.
 */
public class DependencyContainer implements Comparable<DependencyContainer>
{
    /**
     * Logger used to report documents whose dependencies could not be read.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyContainer.class);

    /**
     * Original document reference.
     */
    public final FesaDocument fesaDocument;

    /**
     * Unique key.
     */
    public final String key;

    /**
     * Associations and compositions together.
     */
    protected List<DesignClassHeader> dependencies = new ArrayList<DesignClassHeader>();

    /**
     * Associations.
     */
    protected List<DesignClassHeader> associations = new ArrayList<DesignClassHeader>();

    /**
     * Compositions.
     */
    protected List<DesignClassHeader> compositions = new ArrayList<DesignClassHeader>();

    /**
     * Dependency depth, see {@link #getDepth()}; 0 until computed.
     */
    private int depth;

    /**
     * Construct the wrapper class from an FESA document.
     * 
     * @param fesaDocument
     */
    public DependencyContainer(FesaDocument fesaDocument)
    {
        // Equality, hashing and the name tie-break in ordering all use the project name as the
        // key.
        this.fesaDocument = fesaDocument;
        this.key = fesaDocument.getProjectName();
        // Reads the document while the object is being built; a read failure is logged and leaves
        // all lists empty.
        computeDependencies();
    }

    /**
     * Reads the content of the fesa file. The dependencies (only for design-classes and deploy-units) are
     * put in the {@link #dependencies} list.
     */
    private void computeDependencies()
    {
        try
        {
            // Depending on file type: get dependencies
            FesaEntity entity = fesaDocument.read();
            if (entity instanceof DesignClass)
            {
                DesignClass design = (DesignClass) entity;
                this.associations = design.getAssociations();
                this.compositions = design.getCompositions();
            }
            else if (entity instanceof DeployUnit)
            {
                // The classes of a deploy unit count as compositions; its associations stay empty.
                compositions = ((DeployUnit) entity).getClasses();
            }
            else if (entity instanceof InstantiationClass)
            {
                // Nothing to do for instantiation classes
            }

            // Do not distinguish association / composition here
            this.dependencies.addAll(this.associations);
            // Associations come first, then compositions; duplicates between the two are kept.
            this.dependencies.addAll(this.compositions);
        }
        catch (FesaException e)
        {
            LOGGER.error("Could not get dependencies: {}", e.getMessage());
        }
    }

    /**
     * Orders non-deploy-unit documents before deploy units, each after all it depends on (by
     * dependency depth), then by key; two deploy units are ordered by key.
     * Returns 0 only when the keys are equal, which is what sortForRelease relies on to drop
     * duplicates.
     */
    @Override
    public int compareTo(DependencyContainer dependencyContainer)
    {
        // Deploy-unit is last of release order
        if (fesaDocument.isDeployUnit())
        {
            if (dependencyContainer.fesaDocument.isDeployUnit())
            {
                return key.compareTo(dependencyContainer.key);
            }
            return 1;
        }
        else if (dependencyContainer.fesaDocument.isDeployUnit())
        {
            return -1;
        }

        // Entity at left side always after his dependencies, direct or through other classes
        if (getDepth() != dependencyContainer.getDepth())
        {
            return Integer.compare(getDepth(), dependencyContainer.getDepth());
        }

        // If dependency is not relevant: compare by name
        return key.compareTo(dependencyContainer.key);
    }

    /**
     * @return 1 + the deepest depth of the dependencies whose design lies in the same workspace
     *         (one with no design there counts 0), so a document is deeper than all it depends on
     */
    private int getDepth()
    {
        if (depth == 0)
        {
            depth = depth(new HashSet<String>());
        }
        return depth;
    }

    /**
     * @param path names of the classes being walked; a dependency among them (a cycle) counts 0
     */
    private int depth(Set<String> path)
    {
        path.add(key);
        File workspace = fesaDocument.getProjectPath().getParentFile();
        int deepest = 0;
        for (DesignClassHeader dependency : dependencies)
        {
            try
            {
                String name = dependency.getName();
                FesaDocument design = path.contains(name) ? null : ClassProjectLocator.getLocalClass(workspace, name, null);
                if (design != null)
                {
                    deepest = Math.max(deepest, new DependencyContainer(design).depth(path));
                }
            }
            catch (FesaException e)
            {
                LOGGER.error("Could not read a dependency: {}", e.getMessage());
            }
        }
        path.remove(key);
        return deepest + 1;
    }

    /**
     * @return list of dependencies.
     */
    public List<DesignClassHeader> getDependencies()
    {
        return dependencies;
    }

    /**
     * @return list of association.
     */
    public List<DesignClassHeader> getAssociations()
    {
        return associations;
    }

    /**
     * @return list of composition.
     */
    public List<DesignClassHeader> getCompositions()
    {
        return compositions;
    }

    /**
     * Consistent with equals and compareTo: only the project name counts.
     */
    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof DependencyContainer)
        {
            return key.equals(((DependencyContainer) obj).key);
        }
        return false;
    }
}
