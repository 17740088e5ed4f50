package cern.fesa.control.validation;

import cern.fesa.control.validation.internal.ValidationRule;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

/**
 * Applies the automatic fixes of the validation rules to a document.
 */
public class DocumentFixer {

	/**
	 * Outcome of a fix: ok, or the error that kept the document from being read or written.
	 */
	public static class FixResult {

		/** Set when the document could not be read or written; null otherwise. */
		public FesaDocumentError error;

		public boolean isOk() {
			return error == null;
		}
	}

	/**
	 * Applies each rule's fix and writes the document when one of them changed it.
	 *
	 * @param document the document to fix
	 * @return the outcome
	 */
	public FixResult fix(FesaDocument document) {
		FixResult result = new FixResult();
		try {
			FesaEntity entity = document.read();
			boolean changed = false;
			for (ValidationRule rule : Validator.RULES) {
				changed |= rule.fix(document.getProjectPath(), entity);
			}
			if (changed) {
				document.write(entity);
			}
		} catch (FesaException e) {
			result.error = new FesaDocumentError(ErrorLevel.ERROR, e.getMessage());
		}
		return result;
	}
}
