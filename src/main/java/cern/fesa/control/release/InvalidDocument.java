package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * Class representing problem with invalid FESA document.
 */
public class InvalidDocument extends DefaultReleaseProblem
{

    /**
     * Not tied to a CPU, so the CPU is null.
     */
    public InvalidDocument(FesaDocument document)
    {
        super(Level.ERROR, document, "Document is invalid: " + document.getName(), null);
    }

}
