/*
 * Tests the schema lookups of XmlSerializerUtils on a chain of XSD files built for each test. A
 * FEC instance schema includes a deploy-unit schema, which includes one missing file, one relative
 * file and the PowerSupply class schema by absolute path. Most methods take the instance schema
 * path and a class instance, follow the includes to that class's schema, and read its named
 * complex types. They return null, false or an empty map when no schema is found.
 */
package cern.fesa.model.instance.serialize.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.instance.mutable.impl.FesaClassInstanceImpl;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlSerializerUtilsTest {

	/**
	 * Every test schema is content formatted into this xsd:schema wrapper by write.
	 */
	private static final String XSD = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">%s</xsd:schema>";

	/** Design instantiation schema of class PowerSupply. */
	private static final String POWER_SUPPLY = """
			<xsd:complexType name="PowerSupplyEventsMappingType">
			  <xsd:sequence>
			    <!-- one element per event -->
			    <xsd:element name="acquire"><xsd:complexType><xsd:choice>
			      <xsd:element name="timing"/><xsd:element name="timer"/>
			    </xsd:choice></xsd:complexType></xsd:element>
			    <xsd:element name="publish"><xsd:complexType><xsd:choice>
			      <xsd:element name="on-subscription"/>
			    </xsd:choice></xsd:complexType></xsd:element>
			  </xsd:sequence>
			</xsd:complexType>
			<xsd:complexType name="PowerSupplyGlobalDeviceInstanceType">
			  <xsd:sequence><xsd:element name="maxSize" type="xsd:int"/></xsd:sequence>
			</xsd:complexType>
			<xsd:complexType name="PowerSupplyDeviceInstanceType">
			  <xsd:sequence>
			    <xsd:element name="timingDomainField"><xsd:complexType><xsd:sequence>
			      <xsd:element name="value" type="TimingFieldNameType"/>
			    </xsd:sequence></xsd:complexType></xsd:element>
			    <xsd:element name="current"><xsd:complexType><xsd:sequence>
			      <xsd:element name="value" type="xsd:double"/>
			    </xsd:sequence></xsd:complexType></xsd:element>
			  </xsd:sequence>
			</xsd:complexType>""";

	@TempDir
	Path dir;

	/**
	 * The class instance's name selects which complex types (PowerSupplyEventsMappingType and the
	 * others) are read.
	 */
	private final FesaClassInstanceImpl powerSupply = new FesaClassInstanceImpl("PowerSupply");

	private String instanceSchema;

	private File classSchema;

	/**
	 * A FEC's instance schema includes its deploy unit's schema, which includes the schema of each
	 * class: a relative one, an absolute one elsewhere and one that is missing.
	 */
	@BeforeEach
	void writeSchemas() throws Exception {
		// DU.xsd refers to Missing.xsd and Other.xsd by relative name, so both are looked up in
		// this fec1 folder. Missing.xsd is never written.
		Path fec = Files.createDirectories(dir.resolve("du/src/test/fec1"));
		classSchema = write(dir.resolve("classes/PowerSupply.xsd"), POWER_SUPPLY).toFile();
		write(fec.resolve("Other.xsd"), "<xsd:complexType name=\"OtherEventsMappingType\"/>");
		write(fec.resolve("DU.xsd"), "<xsd:include schemaLocation=\"Missing.xsd\"/>"
				+ "<xsd:include schemaLocation=\"Other.xsd\"/>"
				+ "<xsd:include schemaLocation=\"" + classSchema.getAbsolutePath() + "\"/>");
		// Kept as a path string because the methods under test take the instance schema location
		// as a String.
		instanceSchema = write(fec.resolve("DU.instance.xsd"), "<xsd:include schemaLocation=\"DU.xsd\"/>").toString();
	}

	private static Path write(Path file, String content) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, String.format(XSD, content));
	}

	@Test
	void designInstantiationSchemaIsTheIncludedSchemaOfTheClass() {
		// The include chain is followed past the missing and unrelated schemas. A class named
		// Power finds nothing, even though the PowerSupply type names start with Power.
		assertEquals(classSchema, XmlSerializerUtils.getDesignInstantiationSchema(instanceSchema, powerSupply));
		assertNull(XmlSerializerUtils.getDesignInstantiationSchema(instanceSchema, new FesaClassInstanceImpl("Power")));
		assertNull(XmlSerializerUtils.getDesignInstantiationSchema(null, powerSupply));
	}

	@Test
	void timingFieldIsAFieldOfTimingFieldNameType() {
		// Only the element whose value has type TimingFieldNameType is a timing field. A double
		// value or an element absent from the device type gives false.
		assertTrue(XmlSerializerUtils.isTimingField(instanceSchema, "timingDomainField", powerSupply));
		assertFalse(XmlSerializerUtils.isTimingField(instanceSchema, "current", powerSupply));
		assertFalse(XmlSerializerUtils.isTimingField(instanceSchema, "unknown", powerSupply));
		// no design schema
		assertFalse(XmlSerializerUtils.isTimingField(null, "timingDomainField", powerSupply));
	}

	@Test
	void eventWithOneChoiceIsSpecialisedElseGeneric() throws Exception {
		// acquire offers two choices (timing, timer) and maps to GENERIC. publish offers only
		// on-subscription and maps to ON_SUBSCRIPTION.
		assertEquals(Map.of("acquire", EventInstanceType.GENERIC, "publish", EventInstanceType.ON_SUBSCRIPTION),
				XmlSerializerUtils.parseEventTypes(classSchema, powerSupply));
		// No schema file gives an empty map, while a schema without an EventsMappingType gives
		// null, so callers must handle both.
		assertEquals(Map.of(), XmlSerializerUtils.parseEventTypes(null, powerSupply));
		File noEvents = write(dir.resolve("NoEvents.xsd"), "<xsd:complexType name=\"NoEventsDeviceInstanceType\"/>")
				.toFile();
		assertNull(XmlSerializerUtils.parseEventTypes(noEvents, powerSupply));
	}

	@Test
	void deviceTagIsMandatoryWhenTheDeviceTypeDeclaresIt() {
		// With false the element is looked up in the device instance type (current), and with true
		// in the global device type (maxSize). Each element is mandatory only for the type that
		// declares it.
		assertTrue(XmlSerializerUtils.isDeviceTagMandatory(instanceSchema, "current", powerSupply, false));
		assertFalse(XmlSerializerUtils.isDeviceTagMandatory(instanceSchema, "maxSize", powerSupply, false));
		assertTrue(XmlSerializerUtils.isDeviceTagMandatory(instanceSchema, "maxSize", powerSupply, true));
		assertFalse(XmlSerializerUtils.isDeviceTagMandatory(instanceSchema, "current", powerSupply, true));
		assertFalse(XmlSerializerUtils.isDeviceTagMandatory(null, "current", powerSupply, false));
	}

	@Test
	void instantiationSchemaLocationIsReadWithoutFilePrefix() throws Exception {
		// The location is written with a file: prefix, and the getter returns the bare path.
		Path instance = Files.writeString(dir.resolve("fec1.instance"), """
				<instantiation-unit xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
				    xsi:noNamespaceSchemaLocation="file:%s"/>""".formatted(instanceSchema));
		assertEquals(instanceSchema,
				XmlSerializerUtils.getInstantiationSchemaLocation(XmlUtils.buildDocument(instance.toFile())));
	}

	@Test
	void formatXmlIndentsByFourSpaces() {
		// Each nesting level adds four spaces, and lines end with \n.
		String xml = XmlSerializerUtils.formatXml("<a><b><c>x</c></b></a>");
		assertTrue(xml.contains("<a>\n    <b>\n        <c>x</c>\n    </b>\n</a>"), xml);
	}
}
