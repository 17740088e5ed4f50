/*
 * Error-level release problem reporting that the release pre-check failed for a document on a CPU,
 * which it records.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * Class representing precheck failure on FesaDocument.
 */
public class PrecheckFailed extends DefaultReleaseProblem
{

    public PrecheckFailed(FesaDocument document, String cpu)
    {
        super(Level.ERROR, document, "Release pre-check fails for the project (is it already released?): "
                + document.getName() + " for CPU: " + cpu, cpu);
    }

}
