/*
 * Checks how the rule on non-GSI properties grades its reports. The design holds a plain setting,
 * a GSI setting, a command and a plain acquisition property, and exactly two reports are expected.
 * Operational classes get errors and development classes get warnings, unless the static
 * LabParameters flag asks for development to be treated like operational.
 */
package cern.fesa.control.validation.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabNonGSIPropertyUsageRuleTest {

	@TempDir
	Path src;

	/**
	 * Validates a design whose only variable part is the state, and returns the levels in report
	 * order.
	 */
	List<ErrorLevel> levels(String state) throws Exception {
		Files.writeString(src.resolve("A.design"), "<equipment-model><information><name>A</name><version>1.0.0</version><state>" + state
				+ "</state></information><interface><device-interface>"
				+ "<setting><setting-property name=\"S\"/><GSI-Setting-Property name=\"G\"/><command-property name=\"C\"/></setting>"
				+ "<acquisition><acquisition-property name=\"Q\"/></acquisition></device-interface></interface></equipment-model>");
		List<FesaDocumentError> errors = new Validator().validate(new FesaDocument(src.toFile(), "A.design"), false);
		return errors.stream().map(FesaDocumentError::getLevel).collect(Collectors.toList());
	}

	/**
	 * The flag is static and shared by every test in the JVM, so it is reset after each test to
	 * keep it from leaking.
	 */
	@AfterEach
	void labSettingOff() {
		LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = false;
	}

	@Test
	void nonGsiSettingAndAcquisitionPropertiesAreReported() throws Exception {
		assertEquals(List.of(ErrorLevel.ERROR, ErrorLevel.ERROR), levels("operational"));
		assertEquals(List.of(ErrorLevel.WARNING, ErrorLevel.WARNING), levels("development"));
		// With the flag on, a development design is graded as strictly as an operational one.
		LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = true;
		assertEquals(List.of(ErrorLevel.ERROR, ErrorLevel.ERROR), levels("development"));
	}
}
