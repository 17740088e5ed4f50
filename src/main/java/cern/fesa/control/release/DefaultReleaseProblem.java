package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * Generic problem with the release of FesaDocument.
 */
public class DefaultReleaseProblem implements ReleaseProblem
{

    /**
     * Severity of the problem.
     */
    protected final Level level;

    /**
     * Reference to the document which produces this problem.
     */
    protected final FesaDocument document;

    /**
     * Description of the problem.
     */
    protected final String message;

    /**
     * Only if problem is related to a specific CPU.
     */
    protected final String cpu;

    /**
     * Problems are immutable; cpu is null when a problem does not concern a single CPU.
     */
    public DefaultReleaseProblem(Level level, FesaDocument document, String message, String cpu)
    {
        this.level = level;
        this.document = document;
        this.message = message;
        this.cpu = cpu;
    }

    @Override
    public Level getLevel()
    {
        return level;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public FesaDocument getDocument()
    {
        return document;
    }

    @Override
    public String getCpu()
    {
        return cpu;
    }
}
