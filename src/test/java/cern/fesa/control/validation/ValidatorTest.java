/*
 * Tests Validator by writing small XML documents into a temporary project source folder and
 * checking the errors it returns. The helper methods build design, deploy-unit and instance
 * documents from fragments. Their parameters swap in one valid or invalid value at a time, so each
 * assertion pins down a single rule. Each call to validate writes a file and runs a fresh
 * Validator, and no state is shared between calls other than the files on disk.
 */
package cern.fesa.control.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidatorTest {

	/**
	 * Common header for every design document: class A at version 1.0.0 in the development state.
	 */
	static final String INFO = "<information><name>A</name><version>1.0.0</version><state>development</state></information>";

	@TempDir
	Path workspace;

	/**
	 * Writes the document to workspace/P/src under the given name and validates it. Reusing a name
	 * overwrites the earlier content, so later calls in one test replace earlier ones.
	 * createDirectories does not fail when the folder already exists.
	 */
	List<FesaDocumentError> validate(String name, String xml) throws Exception {
		Path src = Files.createDirectories(workspace.resolve("P").resolve("src"));
		Files.writeString(src.resolve(name), xml);
		return new Validator().validate(new FesaDocument(src.toFile(), name), false);
	}

	/**
	 * Puts the body after the INFO header inside an equipment-model root.
	 */
	static String design(String body) {
		return "<equipment-model>" + INFO + body + "</equipment-model>";
	}

	static List<String> messages(List<FesaDocumentError> errors) {
		return errors.stream().map(FesaDocumentError::getMessage).collect(Collectors.toList());
	}

	/**
	 * Custom types: enum Mode with the single item ON, constant N set from constantN, constant M
	 * defined as 2*N, and struct P whose uint8_t item x gets its default from the part of defaults
	 * before the first ';'. With constantN "2", M evaluates to 4.
	 */
	static String types(String constantN, String defaults) {
		return "<custom-types><enum name=\"Mode\"><item symbol=\"ON\"/></enum>"
				+ "<constant name=\"N\" type=\"int32_t\" value=\"" + constantN + "\"/><constant name=\"M\" type=\"int32_t\" value=\"2*N\"/>"
				+ "<struct name=\"P\"><struct-item name=\"x\"><scalar type=\"uint8_t\"/><default>" + defaults.split(";")[0] + "</default></struct-item></struct>"
				+ "</custom-types>";
	}

	static String fields(String... defaults) {
		// One field type per index, f0 to f5: int8_t scalar, int32_t array of fixed dim 2, arrays
		// sized by N and by M, a 3-point function, and the Mode enum. defaults must therefore hold
		// at least six entries.
		String[] types = { "<scalar type=\"int8_t\"/>", "<array type=\"int32_t\"><dim>2</dim></array>",
				"<array type=\"int32_t\"><custom-constant-dim constant-name-ref=\"N\"/></array>",
				"<array type=\"int32_t\"><custom-constant-dim constant-name-ref=\"M\"/></array>",
				"<function><number-of-points>3</number-of-points></function>",
				"<custom-type-scalar data-type-name-ref=\"Mode\"/>" };
		StringBuilder s = new StringBuilder("<data><device-data><setting>");
		for (int i = 0; i < types.length; i++) {
			// Each field is named f plus its index, so an error message can be traced back to the
			// default that caused it.
			s.append("<field name=\"f" + i + "\">" + types[i] + "<default>" + defaults[i] + "</default></field>");
		}
		return s.append("</setting></device-data></data>").toString();
	}

	@Test
	void defaultValuesOutOfTheirTypeAreErrors() throws Exception {
		// With N=2 and M=4, every default is off by one rule: 200 is above the int8_t maximum of
		// 127, {1,2,3} has three items for dims of 2 and N=2, {1,2,3,4,5} has five items for M=4,
		// the function repeats the point 0, OFF is not an item of Mode, and -1 is below the
		// uint8_t range. That gives seven errors, one per element.
		List<FesaDocumentError> errors = validate("A.design", design(fields("200", "{1,2,3}", "{1,2,3}", "{1,2,3,4,5}", "{0:1, 0:2}", "OFF")
				+ types("2", "-1")));
		assertEquals(7, errors.size(), messages(errors).toString());
		assertTrue(Validator.containsError(errors));
		for (String element : List.of("'x'", "'f0'", "'f1'", "'f2'", "'f3'", "'f4'", "'f5'")) {
			assertTrue(messages(errors).stream().anyMatch(m -> m.contains(element)), element);
		}

		// The same layout with values at their limits (127 for int8_t, 255 for uint8_t) and exact
		// sizes produces no errors at all.
		assertEquals(List.of(), validate("A.design", design(fields("127", "{1,2}", "{1,2}", "{1,2,3,4}", "{0:1, 1:2}", "ON") + types("2", "255"))));

		// Here N is 2*M while M is 2*N, so the two constants depend on each other; the first
		// report is only a warning.
		errors = validate("A.design", design(types("2*M", "0")));
		assertEquals(ErrorLevel.WARNING, errors.get(0).getLevel());
		errors = validate("A.design", design("<custom-types><constant name=\"B\" type=\"int8_t\" value=\"100*3\"/></custom-types>"));
		// The constant expression is evaluated before the range check, so the message shows 300
		// rather than 100*3.
		assertEquals("FesaRule: Value '300' incompatible with the specified type int8_t in constant 'B'.", errors.get(0).getMessage());
		// an empty item of a bit-enum array is an invalid default
		errors = validate("A.design", design("<custom-types><bit-enum-16bits name=\"Bits\"/></custom-types><data><device-data><setting><field name=\"b\">"
				+ "<custom-type-array data-type-name-ref=\"Bits\"><dim>2</dim></custom-type-array><default>{1,}</default></field></setting></device-data></data>"));
		assertEquals(List.of("FesaRule: Default value '{1,}' incompatible with the specified type in element 'b'."), messages(errors));
	}

	/**
	 * Deploy unit where A:SU1 runs in layer L1 (prio 5) and A:SU2 in layer L2 (prio 7). A:CN1 has
	 * prio-order 2 and prio 3, and A:CN2 has prio-order 1 and prio cnPrio2.
	 */
	static String deployUnit(String order1, String order2, String cnPrio2) {
		return "<deploy-unit><information><name>D</name><version>1.0.0</version></information><class><name>A</name><version>1.0.0</version></class><scheduling>"
				+ "<included-scheduling-unit name=\"A:SU1\" prio-order=\"" + order1 + "\"/><included-scheduling-unit name=\"A:SU2\" prio-order=\"" + order2 + "\"/>"
				+ "<concurrency-layer name=\"L1\" prio=\"5\"><scheduling-unit scheduling-unit-name-ref=\"A:SU1\"/></concurrency-layer>"
				+ "<concurrency-layer name=\"L2\" prio=\"7\"><scheduling-unit scheduling-unit-name-ref=\"A:SU2\"/></concurrency-layer>"
				+ "<included-client-notification name=\"A:CN1\" prio-order=\"2\"/><included-client-notification name=\"A:CN2\" prio-order=\"1\"/>"
				+ "<client-notification name=\"A:CN1\" prio=\"3\"/><client-notification name=\"A:CN2\" prio=\"" + cnPrio2 + "\"/>"
				+ "</scheduling></deploy-unit>";
	}

	@Test
	void prioMustFollowClassLevelOrder() throws Exception {
		// Accepted case: prio-order 1 goes with the higher prio. SU2 (order 1) sits in prio 7
		// above SU1's 5, and CN2 (order 1) has prio 4 above CN1's 3.
		assertEquals(List.of(), validate("D.deploy", deployUnit("2", "1", "4")));
		// With the orders swapped, SU1 (order 1) sits below SU2, so L2 is reported. CN2 (order 1)
		// at prio 2 falls below CN1's 3, so CN1 is reported.
		assertEquals(List.of("Concurrency layer 'L2' does not respect the prio ordering defined at class level",
				"Client notification 'A:CN1' does not respect the prio ordering. '"),
				messages(validate("D.deploy", deployUnit("1", "2", "2"))));

		// Three client-notification threads: T1 and T2 both at prio 50, which is accepted, and T3
		// set by the format argument. T3 at 40 passes, while T3 at 60, above the earlier threads,
		// is reported.
		String instance = "<instantiation-unit><information><server-name>D.fec1</server-name></information><classes><A><client-notification-threads>"
				+ "<T1 prio=\"50\"/><T2 prio=\"50\"/><T3 prio=\"%s\"/></client-notification-threads></A></classes></instantiation-unit>";
		assertEquals(List.of(), validate("i.instance", String.format(instance, "40")));
		assertEquals(List.of("Client notification 'T3' does not respect the prio ordering"),
				messages(validate("i.instance", String.format(instance, "60"))));
	}

	/**
	 * Setting property Setting with value item v. Subset S1 refers to Setting with the given type
	 * and value item, and the configuration fragment goes into the device configuration data.
	 */
	static String subsets(String configuration, String type, String valueItem) {
		return design("<interface><device-interface><setting><GSI-Setting-Property name=\"Setting\"><value-item name=\"v\"/></GSI-Setting-Property></setting></device-interface>"
				+ "<subset-interfaces><subset name=\"S1\"><property property-name-ref=\"Setting\" type=\"" + type + "\"><value-items>"
				+ "<value-item value-item-name-ref=\"" + valueItem + "\"/></value-items></property></subset></subset-interfaces></interface>"
				+ "<data><device-data><configuration>" + configuration + "</configuration></device-data></data>");
	}

	@Test
	void subsetsMustMatchTheClassInterface() throws Exception {
		// The default of the subset configuration field names the subset selected for the device.
		String config = "<subset-configuration-field name=\"subset\"><default>%s</default></subset-configuration-field>";
		assertEquals(List.of(), validate("A.design", subsets(String.format(config, "S1"), "setting", "v")));
		// Subset interfaces without any subset configuration field give this single message.
		assertEquals(List.of("Subset configuration mandatory if subset interfaces are defined."),
				messages(validate("A.design", subsets("", "setting", "v"))));
		// An unknown subset S9, the type acquisition on a setting property, and a value item w
		// that Setting lacks each give one message, in this order.
		assertEquals(List.of("Subset S9 not defined",
				"Subsets: Wrong type for setting property 'Setting' referenced in subset definition. Type must be setting.",
				"Subsets: property 'Setting' does not contain value-item w in subset S1."),
				messages(validate("A.design", subsets(String.format(config, "S9"), "acquisition", "w"))));
		// The replace points S1 at a property Other that does not exist, and the same message is
		// then expected twice.
		assertEquals(List.of("Property selected for subset S1 does not exist", "Property selected for subset S1 does not exist"),
				messages(validate("A.design", subsets(String.format(config, "S1"), "setting", "v").replace("\"Setting\" type", "\"Other\" type"))));
	}

	/**
	 * Acquisition field u is uint16_t. It is exposed through value item vi, whose scalar type and
	 * direction come from the arguments.
	 */
	static String unsigned(String direction, String itemType) {
		return design("<interface><device-interface><acquisition><GSI-Acquisition-Property name=\"Acq\"><value-item name=\"vi\" direction=\""
				+ direction + "\"><scalar type=\"" + itemType + "\"/><data-field-ref field-name-ref=\"u\"/></value-item>"
				+ "</GSI-Acquisition-Property></acquisition></device-interface></interface>"
				+ "<data><device-data><acquisition><field name=\"u\"><scalar type=\"uint16_t\"/></field></acquisition></device-data></data>");
	}

	@Test
	void unsignedFieldsNeedOutItemsOfTheNextSignedType() throws Exception {
		// int32_t can hold every uint16_t value, so an OUT item of that type passes. int16_t
		// cannot, so the message names vi. INOUT is refused for u even with int32_t.
		assertEquals(List.of(), validate("A.design", unsigned("OUT", "int32_t")));
		assertTrue(validate("A.design", unsigned("OUT", "int16_t")).get(0).getMessage().startsWith("The type in vi should be"));
		assertEquals("The type in u is only supported for OUT value-items.", validate("A.design", unsigned("INOUT", "int32_t")).get(0).getMessage());
		// no signed type holds uint64_t
		assertTrue(validate("A.design", unsigned("OUT", "int64_t").replace("uint16_t", "uint64_t")).get(0).getMessage().startsWith("The type in vi should be"));
	}

	@Test
	void unreadableDocumentGivesOneError() throws Exception {
		// An unterminated root element gives exactly one error, and it counts as an ERROR.
		List<FesaDocumentError> errors = validate("A.design", "<equipment-model>");
		assertEquals(1, errors.size());
		assertTrue(Validator.containsError(errors));

		Path src = workspace.resolve("P").resolve("src");
		// A second, well-formed design in the same source folder, validated with the flag set to
		// true, yields no ERROR-level entry.
		Files.writeString(src.resolve("B.design"), design(""));
		assertFalse(Validator.containsError(new Validator().validate(new FesaDocument(src.toFile(), "B.design"), true)));
	}
}
