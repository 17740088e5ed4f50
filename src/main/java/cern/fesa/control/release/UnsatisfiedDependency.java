/*
 * Error problem for a dependency that is neither in the release batch nor released. The message is
 * built on each getMessage call from the dependency header, so no text is stored.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsatisfiedDependency extends DefaultReleaseProblem {

	private static final Logger LOGGER = LoggerFactory.getLogger(UnsatisfiedDependency.class);

	private final DesignClassHeader dependency;

	public UnsatisfiedDependency(FesaDocument document, DesignClassHeader dependency, String cpu) {
		// The message is null here because getMessage is overridden and builds it.
		super(ReleaseProblem.Level.ERROR, document, null, cpu);
		this.dependency = dependency;
	}

	@Override
	public String getMessage() {
		// With cpu "x86" the result reads "Document A depends on B <version> for CPU x86 which is
		// not released."; without a cpu, the CPU part is dropped. If reading the header throws
		// FesaException, a shorter generic message is returned.
		try {
			String error = "Document " + document.getName() + " depends on " + dependency.getName() + " "
				+ dependency.getVersion();

			if (cpu != null) {
				error += " for CPU " + cpu;
			}

			error += " which is not released.";

			return error;
		} catch (FesaException e) {
			LOGGER.error("Error getting dependency details", e);
			return "Document " + document.getName() + " has unsatisfied dependencies";
		}
	}
}
