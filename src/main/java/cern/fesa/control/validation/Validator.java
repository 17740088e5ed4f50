package cern.fesa.control.validation;

import cern.fesa.control.validation.internal.DefaultValueRule;
import cern.fesa.control.validation.internal.LabNonGSIPropertyUsageRule;
import cern.fesa.control.validation.internal.PrioRule;
import cern.fesa.control.validation.internal.SubsetRules;
import cern.fesa.control.validation.internal.UnsignedIntegersRule;
import cern.fesa.control.validation.internal.ValidationRule;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the validation rules on a class design, deploy unit or instance file.
 */
public class Validator {

	private static final Logger LOGGER = LoggerFactory.getLogger(Validator.class);

	/**
	 * The rules run on every document, in this order.
	 */
	static final List<ValidationRule> RULES = List.of(new DefaultValueRule(), new PrioRule(), new SubsetRules(),
			new UnsignedIntegersRule(), new LabNonGSIPropertyUsageRule());

	/**
	 * Validates a document. Never throws: a document that cannot be read, fixed or written gives
	 * one ERROR.
	 *
	 * @param document the document to validate
	 * @param fix true to apply the rules' automatic fixes (and write the document) first
	 * @return the findings of every rule
	 */
	public List<FesaDocumentError> validate(FesaDocument document, boolean fix) {
		if (fix) {
			DocumentFixer.FixResult result = new DocumentFixer().fix(document);
			if (!result.isOk()) {
				return Collections.singletonList(result.error);
			}
		}

		FesaEntity entity;
		try {
			entity = document.read();
		} catch (FesaException e) {
			LOGGER.error("Could not read {}: {}", document, e.getMessage());
			return Collections.singletonList(new FesaDocumentError(ErrorLevel.ERROR, e.getMessage()));
		}

		List<FesaDocumentError> errors = new ArrayList<FesaDocumentError>();
		for (ValidationRule rule : RULES) {
			errors.addAll(rule.execute(document.getProjectPath(), entity));
		}
		return errors;
	}

	/**
	 * @param errors findings of a validation
	 * @return true if one of them is an ERROR
	 */
	public static boolean containsError(List<FesaDocumentError> errors) {
		for (FesaDocumentError error : errors) {
			if (error.getLevel() == ErrorLevel.ERROR) {
				return true;
			}
		}
		return false;
	}
}
