package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * Class representing problem that FesaDocument is already released.
 */
public class AlreadyReleased extends DefaultReleaseProblem
{

    /**
     * ERROR level; the CPU appears in the message and is also kept as the problem's CPU.
     */
    public AlreadyReleased(FesaDocument document, String cpu)
    {
        super(Level.ERROR, document, document.getName() + " is already released for CPU " + cpu, cpu);
    }

}
