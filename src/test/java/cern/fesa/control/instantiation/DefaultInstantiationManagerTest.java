/*
 * Exercises the instantiation manager from the service locator against a throwaway deploy-unit
 * project in a JUnit temp folder. The project has a deploy file under du1/src and an instance
 * schema under du1/generated/xml. schema() fills one device type into a fixed one-class schema,
 * and instance() builds a matching instance that points at a schema file by absolute path. Each
 * test first calls createFec, then createInstance or promoteInstance, and reads results back with
 * XPath through value() and validates them with assertValid against the schema file on disk. Every
 * test starts from SCHEMA_V1; a test that needs another schema overwrites schemaFile before
 * creating anything.
 */
package cern.fesa.control.instantiation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class DefaultInstantiationManagerTest {

	/**
	 * The information block that schema() puts first in every instantiation unit, so an instance
	 * must give deploy-unit-name, server-name, fec-name and timestamp in this order.
	 */
	static final String INFO = "<xs:element name='information'><xs:complexType><xs:sequence>"
			+ "<xs:element name='deploy-unit-name' type='xs:string'/><xs:element name='server-name' type='xs:string'/>"
			+ "<xs:element name='fec-name' type='xs:string'/><xs:element name='timestamp' type='xs:string'/>"
			+ "</xs:sequence></xs:complexType></xs:element>";

	/** FEC schema with one class, PowerSupply; the device type gets the given content and attributes. */
	static String schema(String deviceContent, String deviceAttributes) {
		// The three %s are filled in order with INFO, the Device sequence and extra Device
		// attributes. Device types both the global device and the ordinary ones, so an attribute
		// made required here applies to all three devices written by instance().
		// client-notification-threads accepts any children with processContents skip, so thread
		// elements such as t1 and t2 pass schema validation whatever their attributes.
		return """
				<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
				  <xs:element name="instantiation-unit"><xs:complexType><xs:sequence>%s
				    <xs:element name="classes"><xs:complexType><xs:sequence>
				      <xs:element name="PowerSupply"><xs:complexType><xs:sequence>
				        <xs:element name="global-device-instance" type="Device"/>
				        <xs:element name="device-instance" type="Device" maxOccurs="unbounded"/>
				        <xs:element name="client-notification-threads" minOccurs="0"><xs:complexType><xs:sequence>
				          <xs:any processContents="skip" minOccurs="0" maxOccurs="unbounded"/>
				        </xs:sequence></xs:complexType></xs:element>
				      </xs:sequence></xs:complexType></xs:element>
				    </xs:sequence></xs:complexType></xs:element>
				  </xs:sequence></xs:complexType></xs:element>
				  <xs:complexType name="Device"><xs:sequence>%s</xs:sequence>
				    <xs:attribute name="name" type="xs:string" use="required"/><xs:attribute name="ID" type="xs:unsignedInt"/>%s
				  </xs:complexType>
				</xs:schema>
				""".formatted(INFO, deviceContent, deviceAttributes);
	}

	/**
	 * current is a required int and legacy an optional string, with no extra attributes;
	 * deployUnitProject writes this schema before each test.
	 */
	static final String SCHEMA_V1 = schema("<xs:element name='current' type='xs:int'/>"
			+ "<xs:element name='legacy' type='xs:string' minOccurs='0'/>", "");

	/**
	 * The instance is for fec0 and has one global device and two devices with IDs 5, 6 and 7. PS1
	 * carries legacy and PS2 does not. PS2's current of 300 is valid as an int but not as the
	 * unsignedByte used in the promote test. threads is inserted verbatim.
	 */
	static String instance(File schema, String threads) {
		return """
				<instantiation-unit xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="file:%s">
				  <information><deploy-unit-name>du1</deploy-unit-name><server-name>du1.fec0</server-name><fec-name>fec0</fec-name><timestamp>t</timestamp></information>
				  <classes><PowerSupply>
				    <global-device-instance name="G" ID="5"><current>1</current></global-device-instance>
				    <device-instance name="PS1" ID="6"><current>7</current><legacy>old</legacy></device-instance>
				    <device-instance name="PS2" ID="7"><current>300</current></device-instance>
				    <client-notification-threads>%s</client-notification-threads>
				  </PowerSupply></classes>
				</instantiation-unit>
				""".formatted(schema.getAbsolutePath(), threads);
	}

	@TempDir
	Path workspace;

	FesaDocument deployUnit;

	File schemaFile;

	/**
	 * Resolved when each test instance is built, so the manager is fetched once for every test
	 * method.
	 */
	final InstantiationManager manager = ServiceLocator.getService(InstantiationManager.class);

	@BeforeEach
	void deployUnitProject() throws Exception {
		Path src = Files.createDirectories(workspace.resolve("du1/src"));
		// The deploy file names the unit du1; the tests expect du1 as deploy-unit-name and as the
		// prefix of the server name.
		Files.writeString(src.resolve("du1.deploy"), "<deploy-unit><information><name>du1</name><version>1.0.0</version></information></deploy-unit>");
		deployUnit = new FesaDocument(src.toFile(), "du1.deploy");
		Path xml = Files.createDirectories(workspace.resolve("du1/generated/xml"));
		// The tests expect created and promoted instances to reference this file, so it is the
		// schema the manager picks for the project.
		schemaFile = Files.writeString(xml.resolve("fec1-InstantiationSchemaFEC.xsd"), SCHEMA_V1).toFile();
	}

	/**
	 * XPath evaluates to a string, so count() comes back as "0" or "3", a missing node gives "",
	 * and a node set gives the text of its first node.
	 */
	static String value(File file, String xPath) throws Exception {
		Document document = XmlUtils.buildDocument(file);
		return XPathFactory.newInstance().newXPath().evaluate(xPath, document);
	}

	/**
	 * Validation throws on the first violation, which fails the calling test.
	 */
	static void assertValid(File schema, File xml) throws Exception {
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator().validate(new StreamSource(xml));
	}

	/**
	 * The expected global device name is "GD_" followed by the upper-case hex of String.hashCode
	 * of "PowerSupplydu1fec1". A negative hash becomes eight two's-complement hex digits. Fresh
	 * and copied instances must both use this name, and a copy replaces the base's "G".
	 */
	static String globalDeviceName() {
		return "GD_" + Integer.toHexString(("PowerSupply" + "du1" + "fec1").hashCode()).toUpperCase();
	}

	@Test
	void createFecMakesTheFolderUnderSrcTestAndReusesIt() throws Exception {
		File fec = manager.createFec(deployUnit, "fec1", Map.of());
		// The FEC folder is created as src/test/<fec> under the deploy unit's project.
		assertEquals(workspace.resolve("du1/src/test/fec1").toFile(), fec);
		assertTrue(fec.isDirectory());

		File kept = Files.writeString(fec.toPath().resolve("a.instance"), "x").toFile();
		// A second call with the same name returns the same folder and leaves the files already in
		// it.
		assertEquals(fec, manager.createFec(deployUnit, "fec1", Map.of()));
		assertTrue(kept.exists());
	}

	@Test
	void createInstanceWithoutBaseWritesTheSchemaSkeleton() throws Exception {
		// The Device sequence here is a choice of timing, timer or on-demand, then current two to
		// four times, then an optional legacy.
		Files.writeString(schemaFile.toPath(), schema("<xs:choice><xs:element name='timing' type='xs:string'/>"
				+ "<xs:element name='timer' type='xs:string'/><xs:element name='on-demand' type='xs:string'/></xs:choice>"
				+ "<xs:element name='current' type='xs:int' minOccurs='2' maxOccurs='4'/>"
				+ "<xs:element name='legacy' type='xs:string' minOccurs='0'/>", ""));
		File fec = manager.createFec(deployUnit, "fec1", Map.of());
		// A null base builds the skeleton from the schema alone.
		FesaDocument created = manager.createInstance(deployUnit, fec, "first", null);

		assertEquals(new File(fec, "first.instance"), created);
		InstantiationClass instance = (InstantiationClass) created.read();
		assertEquals(schemaFile.getAbsoluteFile(), instance.getSchema());
		assertEquals("du1", value(created, "/instantiation-unit/information/deploy-unit-name"));
		// The instance name is the server name, deploy unit and FEC joined with a dot.
		assertEquals("du1.fec1", instance.getName());
		assertEquals("fec1", value(created, "/instantiation-unit/information/fec-name"));
		assertTrue(value(created, "/instantiation-unit/information/timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(globalDeviceName(), value(created, "//PowerSupply/global-device-instance/@name"));
		// One device instance is generated, although the schema allows any number.
		assertEquals(1, instance.getDeviceInstanceElements("PowerSupply").size());
		assertEquals("0", value(created, "//device-instance/current"));
		// The first branch of the choice, and current as often as minOccurs needs.
		assertEquals("1 0 2", value(created, "concat(count(//device-instance/timing), ' ', count(//timer | //on-demand), ' ', count(//device-instance/current))"));
		// Optional elements and the optional ID attribute are left out, so the union counts zero
		// nodes.
		assertEquals("0", value(created, "count(//legacy | //client-notification-threads | //@ID)"));
		assertValid(schemaFile, created);

		// The same schema gives the same skeleton.
		FesaDocument second = manager.createInstance(deployUnit, fec, "second", null);
		// Each creation stamps its own time, so timestamps are removed before the two files are
		// compared.
		String timestamp = "<timestamp>.*</timestamp>";
		assertEquals(Files.readString(created.toPath()).replaceAll(timestamp, ""), Files.readString(second.toPath()).replaceAll(timestamp, ""));
	}

	@Test
	void createInstanceFromBaseDropsIdsAndRenamesDevicesOrRefusesTheBase() throws Exception {
		File fec0 = manager.createFec(deployUnit, "fec0", Map.of());
		File fec1 = manager.createFec(deployUnit, "fec1", Map.of());
		// The base lives in another FEC folder; the copy goes to fec1 and takes fec1's name and
		// fec-name.
		FesaDocument base = new FesaDocument(fec0, "base.instance");
		Files.writeString(base.toPath(), instance(schemaFile, "<t1 prio='50'/><t2 prio='40'/>"));

		FesaDocument copy = manager.createInstance(deployUnit, fec1, "copy", base);

		InstantiationClass instance = (InstantiationClass) copy.read();
		assertEquals(schemaFile.getAbsoluteFile(), instance.getSchema());
		assertEquals("du1.fec1", instance.getName());
		assertEquals("fec1", value(copy, "//fec-name"));
		// IDs are dropped, devices get the suffix "_new", and the global device is renamed to the
		// computed name.
		assertEquals("0", value(copy, "count(//@ID)"));
		assertEquals("PS1_new PS2_new", value(copy, "concat(//device-instance[1]/@name, ' ', //device-instance[2]/@name)"));
		assertEquals(globalDeviceName(), value(copy, "//global-device-instance/@name"));
		// Device content is kept: PS1's text nodes 7 and old normalise to "7 old".
		assertEquals("7 old", value(copy, "normalize-space(//device-instance[1])"));
		assertEquals("40", value(copy, "//client-notification-threads/t2/@prio"));

		// The base's content is a valid instance, yet a file without the .instance extension is
		// refused, with this exact message.
		File notInstance = Files.writeString(fec0.toPath().resolve("base.xml"), instance(schemaFile, "")).toFile();
		FesaException e = assertThrows(FesaException.class,
				() -> manager.createInstance(deployUnit, fec1, "other", new FesaDocument(fec0, "base.xml")));
		assertEquals("Base file " + notInstance.getAbsolutePath() + " is not an instance file", e.getMessage());

		// Client notification threads whose prio rises do not validate.
		Files.writeString(base.toPath(), instance(schemaFile, "<t1 prio='40'/><t2 prio='50'/>"));
		e = assertThrows(FesaException.class, () -> manager.createInstance(deployUnit, fec1, "other", base));
		assertEquals("Base file " + base.getAbsolutePath() + " is not valid", e.getMessage());
		assertFalse(new File(fec1, "other.instance").exists());
	}

	@Test
	void promoteInstanceKeepsABackupAndFollowsTheChangedSchema() throws Exception {
		File fec = manager.createFec(deployUnit, "fec1", Map.of());
		FesaDocument file = new FesaDocument(fec, "promoted.instance");
		String old = instance(schemaFile, "<t1 prio='50'/>");
		Files.writeString(file.toPath(), old);
		// legacy goes, current only takes 0..255, mode and accelerator are new and required.
		Files.writeString(schemaFile.toPath(), schema("<xs:element name='current' type='xs:unsignedByte'/>"
				+ "<xs:element name='mode'><xs:simpleType><xs:restriction base='xs:string'><xs:enumeration value='ON'/>"
				+ "<xs:enumeration value='OFF'/></xs:restriction></xs:simpleType></xs:element>",
				"<xs:attribute name='accelerator' type='xs:string' use='required'/>"));

		manager.promoteInstance(file);

		// The backup sits next to the file as <name>.backup and holds the original text unchanged.
		assertEquals(old, Files.readString(fec.toPath().resolve("promoted.instance.backup")));
		assertValid(schemaFile, file);
		assertEquals(schemaFile.getAbsoluteFile(), ((InstantiationClass) file.read()).getSchema());
		// server-name stays du1.fec0 from the old file, although the file now lives in the fec1
		// folder.
		assertEquals("du1.fec0", value(file, "//server-name"));
		// Names and IDs are kept, as are currents 1 and 7. PS2's current of 300 is out of range
		// and becomes 0, and mode is filled with ON, the first enumerated value, so the result
		// reads G:5:1 ON PS1:6:7 ON PS2:7:0 ON.
		assertEquals("G:5:1 ON PS1:6:7 ON PS2:7:0 ON", value(file, "concat(//global-device-instance/@name, ':', //global-device-instance/@ID, ':', normalize-space(//global-device-instance),"
				+ " ' ', //device-instance[1]/@name, ':', //device-instance[1]/@ID, ':', normalize-space(//device-instance[1]),"
				+ " ' ', //device-instance[2]/@name, ':', //device-instance[2]/@ID, ':', normalize-space(//device-instance[2]))"));
		assertEquals("0", value(file, "count(//legacy)"));
		// All three devices get a non-empty accelerator.
		assertEquals("3", value(file, "count(//@accelerator[. != ''])"));
	}
}
