package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * Class representing lab specific warning related to FesaDocument.
 */
public class LabWarning extends DefaultReleaseProblem
{
    /**
     * WARNING level, not tied to a CPU; the lab supplies the text.
     */
    public LabWarning(FesaDocument document, String message)
    {
        super(Level.WARNING, document, message, null);
    }
}
