package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.List;

/**
 * A rule that checks a FESA entity and may fix what it finds.
 */
public interface ValidationRule {

	/**
	 * @param projectPath folder of the project the entity belongs to
	 * @param entity the entity to check
	 * @return the findings of the rule, empty when there are none
	 */
	List<FesaDocumentError> execute(File projectPath, FesaEntity entity);

	/**
	 * Changes the entity's document so that the rule's findings go away, where the rule can.
	 *
	 * @param projectPath folder of the project the entity belongs to
	 * @param entity the entity to fix
	 * @return true if the document was changed
	 */
	boolean fix(File projectPath, FesaEntity entity);
}
