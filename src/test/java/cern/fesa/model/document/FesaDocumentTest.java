/*
 * Exercises FesaDocument against files laid out as project/src/name in a temporary workspace. read
 * parses the file into an entity chosen by its root element, DesignClass or DeployUnit, and the
 * tests query that entity. Edits to an entity stay in memory until write stores it, and a fresh
 * read shows the stored result. The project path and name are derived from the folder layout, and
 * Version parses and compares three-part numbers.
 */
package cern.fesa.model.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FesaDocumentTest {

	/**
	 * A design with one entry in most sections, so each query below has a small, known answer.
	 */
	static final String DESIGN = """
			<equipment-model>
			  <information><name>PS</name><version>1.2.0</version><state>operational</state></information>
			  <relationship>
			    <association><name>Timing</name><version>2.0.0</version></association>
			    <composition><name>Conv</name><version>3.1.0</version></composition>
			    <inheritance><name>Base</name><version>1.0.0</version></inheritance>
			  </relationship>
			  <interface>
			    <device-interface>
			      <setting>
			        <setting-property name="Setting">
			          <value-item name="current"><scalar type="double"/></value-item>
			          <set-action><server-action-ref server-action-name-ref="SetSetting"/></set-action>
			        </setting-property>
			        <command-property name="Reset"/>
			        <GSI-Setting-Property name="GsiSetting"/>
			      </setting>
			      <acquisition>
			        <acquisition-property name="Acquisition" subscribable="true"/>
			        <acquisition-property name="Hidden"/>
			      </acquisition>
			    </device-interface>
			    <subset-interfaces><subset name="S1"/></subset-interfaces>
			  </interface>
			  <data><device-data><configuration><field name="mode"><scalar type="int32_t"/></field></configuration></device-data></data>
			  <custom-types>
			    <enum name="Mode"><item symbol="ON"/></enum>
			    <constant name="N" type="int32_t" value="4"/>
			    <struct name="Point"><struct-item name="x"/></struct>
			  </custom-types>
			  <actions>
			    <rt-action name="Tick"/>
			    <set-server-action name="SetSetting" implementation="custom"/>
			  </actions>
			  <events>
			    <sources><timing-event-source name="Timing"/><custom-event-source name="Mine"/></sources>
			    <logical-events><logical-event name="Tick" type="timing"><rt-action-ref rt-action-name-ref="Tick"/></logical-event></logical-events>
			  </events>
			  <scheduling-units><scheduling-unit name="SU1" prio-order="1"/></scheduling-units>
			</equipment-model>
			""";

	@TempDir
	Path workspace;

	/**
	 * Creates workspace/project/src, writes the file there and returns a document bound to that
	 * folder.
	 */
	FesaDocument write(String project, String name, String content) throws Exception {
		Path src = Files.createDirectories(workspace.resolve(project).resolve("src"));
		Files.writeString(src.resolve(name), content);
		return new FesaDocument(src.toFile(), name);
	}

	@Test
	void readsAndQueriesClassDesign() throws Exception {
		FesaDocument document = write("PS", "PS.design", DESIGN);
		DesignClass design = (DesignClass) document.read();

		assertEquals("PS", design.getHeader().getName());
		assertEquals("1.2.0", design.getVersion().toString());
		assertEquals("operational", design.getHeader().getState());
		// Relationships come back in document order. Associations and compositions are the
		// matching subsets, and inheritance is a single header.
		assertEquals(List.of("Timing", "Conv", "Base"), names(design.getRelationships()));
		assertEquals(List.of("Timing"), names(design.getAssociations()));
		assertEquals(List.of("Conv"), names(design.getCompositions()));
		assertEquals("Base", design.getInheritance().getName());

		// Names are sorted, not in document order. The user names drop the GSI setting property
		// GsiSetting.
		assertEquals("[Acquisition, GsiSetting, Hidden, Reset, Setting]", design.getPropertyNames().toString());
		assertEquals("[Acquisition, Hidden, Reset, Setting]", design.getUserPropertyNames().toString());
		assertEquals(1, design.getGSISettingPropertyElements().size());
		assertEquals(DesignClass.PropertyCategory.GSI_SETTING,
				DesignClass.PropertyCategory.getValue(design.getGSISettingPropertyElements().get(0).getTagName()));
		// Entries are qualified with the class name. Acquisition, flagged subscribable, is
		// included, as is Setting, but Hidden is not.
		assertEquals(List.of("PS::Acquisition", "PS::Setting"), design.getSubscribableProperties());
		assertEquals("current", design.getValueItemElements().get(0).getAttribute("name"));
		assertEquals("mode", design.getFieldElements().get(0).getAttribute("name"));
		assertEquals("[Mode, N, Point]", design.getCustomTypeNames().toString());
		assertEquals(List.of("N"), design.getCustomConstantNames());
		assertEquals(List.of("Point"), design.getStructNames());
		// All actions are listed sorted, while only SetSetting, whose implementation is custom,
		// counts as a custom server action.
		assertEquals("[SetSetting, Tick]", design.getActionNames().toString());
		assertEquals("[SetSetting]", design.getCustomServerActionNames().toString());
		// Only the custom event source Mine is named here, although both sources are returned as
		// elements.
		assertEquals("[Mine]", design.getCustomEventSourceNames().toString());
		assertEquals(2, design.getEventSourceElements().size());
		assertEquals("[SU1]", design.getSchedulingUnitNames().toString());
		assertEquals("[S1]", design.getSubsetNames().toString());

		// The renames rewrite the reference attributes inside the entity's in-memory XML, as the
		// XPath lookups below confirm.
		design.renameServerActionRefs("SetSetting", "Apply");
		design.renameRtActionRefs("Tick", "Tock");
		assertEquals("Apply", design.getElements("//server-action-ref").get(0).getAttribute("server-action-name-ref"));
		assertEquals("Tock", design.getElements("//rt-action-ref").get(0).getAttribute("rt-action-name-ref"));

		// The rename lives in the entity's document only until it is written back.
		assertEquals("SetSetting", ((DesignClass) document.read()).getElements("//server-action-ref").get(0).getAttribute("server-action-name-ref"));
		document.write(design);
		assertEquals("Apply", ((DesignClass) document.read()).getElements("//server-action-ref").get(0).getAttribute("server-action-name-ref"));
	}

	@Test
	void designWithoutInformationHasNoHeader() throws Exception {
		DesignClass design = (DesignClass) write("X", "X.design", "<equipment-model/>").read();
		// Without an information element, getHeader throws, inheritance is null and the property
		// list is empty rather than failing.
		assertThrows(FesaXmlException.class, design::getHeader);
		assertNull(design.getInheritance());
		assertTrue(design.getPropertyNames().isEmpty());
	}

	@Test
	void documentKindAndProjectFollowFileLayout() throws Exception {
		FesaDocument deploy = write("DU", "DU.deploy", """
				<deploy-unit><information><name>DU</name><version>1.0.0</version></information>
				<class><name>PS</name><version>1.2.0</version></class></deploy-unit>""");
		assertTrue(deploy.read() instanceof DeployUnit);
		assertEquals("PS", ((DeployUnit) deploy.read()).getClasses().get(0).getName());
		assertTrue(deploy.isDeployUnit());
		assertFalse(deploy.isDesignClass());
		assertEquals(ProjectType.DEPLOY_UNIT_PROJECT, deploy.getProjectType());
		// For a file inside a src folder, the project path is the folder above src, and the
		// project name is that folder's name.
		assertEquals(workspace.resolve("DU").toFile(), deploy.getProjectPath());
		assertEquals("DU", deploy.getProjectName());

		File loose = Files.createDirectories(workspace.resolve("loose")).toFile();
		// A folder not named src is taken as the project path itself.
		assertEquals(loose, new FesaDocument(loose, "A.design").getProjectPath());
		// Both an unknown root element and text that is not XML make read throw FesaException.
		assertThrows(FesaException.class, () -> write("Y", "Y.design", "<other/>").read());
		assertThrows(FesaException.class, () -> write("Z", "Z.design", "not xml").read());
	}

	@Test
	void versionIsComparedByValue() throws Exception {
		// Leading zeros are dropped, so 1.02.0 equals 1.2.0 and prints as 1.2.0. Two parts or a
		// non-numeric part are rejected.
		assertEquals(new Version("1.02.0"), new Version("1.2.0"));
		assertEquals("1.2.0", new Version("1.02.0").toString());
		assertThrows(FesaException.class, () -> new Version("1.2"));
		assertThrows(FesaException.class, () -> new Version("1.x.0"));
	}

	/**
	 * Maps headers to names, rethrowing the checked FesaException unchecked because the stream
	 * lambda cannot throw it.
	 */
	private static List<String> names(List<DesignClassHeader> headers) {
		return headers.stream().map(h -> {
			try {
				return h.getName();
			} catch (FesaException e) {
				throw new IllegalStateException(e);
			}
		}).collect(Collectors.toList());
	}
}
