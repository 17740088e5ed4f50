package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * Class representing problem with not shared project on repository.
 */
public class ProjectNotOnRepository extends DefaultReleaseProblem
{

    /**
     * ERROR level, not tied to any CPU.
     */
    public ProjectNotOnRepository(FesaDocument document)
    {
        super(Level.ERROR, document, "Project is not shared on repository: " + document.getName(), null);
    }

}
