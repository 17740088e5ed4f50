/*
 * Checks which changed files RequiredReleaseFiles keeps for a project's release, given relative
 * paths, the project name and its type.
 */
package cern.fesa.control.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.type.ProjectType;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class RequiredReleaseFilesTest {

	static List<String> filter(String project, ProjectType type, String... paths) {
		List<File> files = Stream.of(paths).map(File::new).collect(Collectors.toList());
		return RequiredReleaseFiles.filterRequiredFiles(files, project, type).stream().map(File::getPath).collect(Collectors.toList());
	}

	@Test
	void keepsMakefilesGeneratedCodeAndTheDesign() {
		// Kept are the three Makefiles, generated/cpp, generated/xml, the project's own design and
		// its src/A folder, in input order. generated/cppx, generated/java, another class's
		// design, a deploy file and notes.txt are dropped.
		assertEquals(List.of("Makefile", "Makefile.dep", "Makefile.specific", "generated/cpp/A.h", "generated/xml/AView.xml",
				"src/A.design", "src/A/Device.cpp"),
				filter("A", ProjectType.CLASS_PROJECT, "Makefile", "Makefile.dep", "Makefile.specific", "generated/cpp/A.h",
						"generated/xml/AView.xml", "generated/cppx/A.h", "generated/java/A.java", "src/A.design", "src/A/Device.cpp",
						"src/B.design", "src/A.deploy", "notes.txt"));
		// A deploy unit keeps only its own .deploy file.
		assertEquals(List.of("src/D.deploy"), filter("D", ProjectType.DEPLOY_UNIT_PROJECT, "src/D.deploy", "src/D.design"));
		// An absolute path is refused with a runtime exception.
		assertThrows(RuntimeException.class, () -> filter("A", ProjectType.CLASS_PROJECT, new File("Makefile").getAbsolutePath()));
	}
}
