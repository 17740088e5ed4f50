package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * Class representing information to which branch project is released.
 */
public class ProjectReleaseBranch extends DefaultReleaseProblem
{

    /**
     * INFO level: it reports the source branch and does not block the release.
     */
    public ProjectReleaseBranch(FesaDocument document, String branchName)
    {
        super(Level.INFO, document, document.getName() + " will be released from the following "
                + "branch: " + branchName, null);
    }

}
