package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.version.Version;

/**
 * Class representing problem with not used local version of dependency.
 */
public class LocalClassVersionNotUsed extends DefaultReleaseProblem
{

    /**
     * Name of the dependency.
     */
    private final String dependencyName;

    /**
     * Version of the dependency which is already released.
     */
    private final Version dependencyVersion;

    /**
     * Example message: "X doesn't reference local class Y 2.0; instead, it references the already
     * released version 1.0".
     */
    public LocalClassVersionNotUsed(FesaDocument document, String depName, Version depVersion, Version localVersion)
    {
        super(Level.WARNING, document, document.getName() + " doesn't reference local class " + depName + " "
                + localVersion + "; instead, "
                + "it references the already released version " + depVersion, null);
        // Only the released dependency is kept; the local version appears only in the message.
        this.dependencyName = depName;
        this.dependencyVersion = depVersion;
    }

    /**
     * @return the dependency name
     */
    public String getDependencyName()
    {
        return dependencyName;
    }

    /**
     * @return the dependency version.
     */
    public Version getDependencyVersion()
    {
        return dependencyVersion;
    }
}
