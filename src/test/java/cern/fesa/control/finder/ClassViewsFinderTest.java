/*
 * Tests that ClassViewsFinder finds a related class's generated view files in the workspace first
 * and in the release location otherwise, and collects the qualified property, constant and type
 * names of associated and composed classes. A one-time setup writes design files into a temporary
 * folder, sets the release and binary locations as system properties, and reads Main. Some tests
 * edit a freshly read copy of a design in memory to reach the failure cases.
 */
package cern.fesa.control.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.finder.ClassViewsFinder.ViewType;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaXmlException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassViewsFinderTest {

	/**
	 * Static, so every test in the class shares one folder and the files written once in the
	 * setup.
	 */
	@TempDir
	static Path locations;

	static File workspace;

	static DesignClass main;

	/**
	 * Builds a minimal design: name and version under information, the given relation elements
	 * under relationship, then the body after them.
	 */
	static String design(String name, String version, String relations, String body) {
		return "<equipment-model><information><name>" + name + "</name><version>" + version + "</version></information>"
				+ "<relationship>" + relations + "</relationship>" + body + "</equipment-model>";
	}

	/**
	 * For example, ref("association", "Local", "1.0.0") gives an association element holding the
	 * name Local and the version 1.0.0.
	 */
	static String ref(String tag, String name, String version) {
		return "<" + tag + "><name>" + name + "</name><version>" + version + "</version></" + tag + ">";
	}

	/**
	 * Writes the file as name plus ".design", creating any missing folders first.
	 */
	static void write(Path folder, String name, String xml) throws Exception {
		Files.createDirectories(folder);
		Files.writeString(folder.resolve(name + ".design"), xml);
	}

	/**
	 * The workspace holds Main (associating the local class Local and the released class Rel,
	 * composing Rel) and Local; Rel 2.0.0 is only released.
	 */
	@BeforeAll
	static void classes() throws Exception {
		// The release folder's fesa-class/<name>/<version> layout is where Rel is written below.
		System.setProperty("release.location", locations.resolve("release").toString());
		System.setProperty("binary.location", locations.resolve("bin").toString());
		workspace = Files.createDirectories(locations.resolve("ws")).toFile();
		// Local is listed before Rel, which the tests rely on when they pick associations by
		// index.
		write(locations.resolve("ws/Main/src"), "Main", design("Main", "1.0.0",
				ref("association", "Local", "1.0.0") + ref("association", "Rel", "2.0.0") + ref("composition", "Rel", "2.0.0"), ""));
		// Local has the acquisition properties Acq and Hidden; only Acq and the setting Set are
		// expected among its properties.
		write(locations.resolve("ws/Local/src"), "Local", design("Local", "1.0.0", "",
				"<interface><device-interface><acquisition><acquisition-property name=\"Acq\" subscribable=\"true\"/>"
						+ "<acquisition-property name=\"Hidden\"/></acquisition><setting><setting-property name=\"Set\"/></setting></device-interface></interface>"
						+ "<custom-types><constant name=\"MAX\" type=\"int32_t\" value=\"3\"/><enum name=\"Mode\"/><struct name=\"Point\"/></custom-types>"));
		// Rel is written only under the release folder, so its views can only come from there.
		write(locations.resolve("release/fesa-class/Rel/2.0.0"), "Rel", design("Rel", "2.0.0", "",
				"<interface><device-interface><setting><setting-property name=\"Power\"/></setting></device-interface></interface>"
						+ "<custom-types><state-enum name=\"State\"/><bit-enum-16bits name=\"Flags\"/></custom-types>"));
		main = (DesignClass) new FesaDocument(new File(workspace, "Main/src"), "Main.design").read();
	}

	@Test
	void viewsComeFromTheWorkspaceElseFromTheRelease() throws Exception {
		List<DesignClassHeader> associations = main.getAssociations();
		// Local 1.0.0 is in the workspace, so its view is looked up under Local/generated/xml as
		// <class><view>View.xml.
		assertEquals(new File(workspace, "Local/generated/xml/LocalSchedulingView.xml"),
				ClassViewsFinder.getView(workspace, associations.get(0), ViewType.SCHEDULING));
		assertEquals(locations.resolve("release/fesa-class/Rel/2.0.0/RelComposedView.xml").toFile(),
				ClassViewsFinder.getView(workspace, associations.get(1), ViewType.COMPOSED));

		// Local is in the workspace in another version only.
		DesignClass other = (DesignClass) new FesaDocument(new File(workspace, "Local/src"), "Local.design").read();
		// With the version changed to 1.1.0, neither the workspace, which holds 1.0.0, nor the
		// release has a matching Local.
		other.getHeader().getHeaderRoot().getElementsByTagName("version").item(0).setTextContent("1.1.0");
		FesaXmlException e = assertThrows(FesaXmlException.class, () -> ClassViewsFinder.getView(workspace, other.getHeader(), ViewType.INHERITED));
		assertTrue(e.getMessage().startsWith("Class Local v1.1.0 not found."), e.getMessage());
	}

	@Test
	void relatedClassesGiveTheirPropertiesAndTypes() throws Exception {
		// Associated properties come from both Local and Rel, while composed properties come from
		// Rel only.
		assertEquals(Set.of("Local::Acq", "Local::Set", "Rel::Power"), ClassViewsFinder.getAssociatedClassProps(main, workspace));
		assertEquals(Set.of("Rel::Power"), ClassViewsFinder.getComposedClassProps(main, workspace));
		assertEquals(Set.of("Local::MAX"), ClassViewsFinder.getAssociatedClassConstantNames(main, workspace));
		assertEquals(Set.of("Local::Mode", "Rel::State", "Rel::Flags"), ClassViewsFinder.getAssociatedClassEnumNames(main, workspace));
		assertEquals(Set.of("Rel::State"), ClassViewsFinder.getAssociatedClassStateEnumNames(main, workspace));
		assertEquals(Set.of("Local::Point"), ClassViewsFinder.getAssociatedClassStructNames(main, workspace));
		// The order is Local's elements in document order, then Rel's.
		assertEquals(List.of("Local::MAX", "Local::Mode", "Local::Point", "Rel::State", "Rel::Flags"),
				ClassViewsFinder.getAssociatedClassCustomTypeElements(main, workspace).stream().map(t -> t.getAttribute("name")).collect(Collectors.toList()));

		DesignClass lonely = (DesignClass) new FesaDocument(new File(workspace, "Main/src"), "Main.design").read();
		// Renaming Rel to Gone leaves an association to a class found in neither place.
		lonely.getAssociations().get(1).getHeaderRoot().getElementsByTagName("name").item(0).setTextContent("Gone");
		assertThrows(FesaXmlException.class, () -> ClassViewsFinder.getAssociatedClassEnumNames(lonely, workspace));
	}
}
