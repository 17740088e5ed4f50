/*
 * Exercises the release manager with its release and binary roots redirected, through system
 * properties, to a temp folder shared by the class. Projects are built in a per-test workspace
 * with a Makefile whose all target appends four make variables to made.txt. made() therefore shows
 * how many make runs happened and with which variables. The tests cover location queries, released
 * checks by folder existence, make runs per CPU and per FEC, dependent releases, the navigator zip
 * copy, dependency sorting, environments and database export.
 */
package cern.fesa.control.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.database.DataBaseManagerMock;
import cern.fesa.control.version.VersionFormat;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultReleaseManagerTest {

	@TempDir
	static Path locations;

	@TempDir
	Path workspace;

	static ReleaseManager manager;

	@BeforeAll
	static void services() {
		// The properties are set before the manager is fetched, and every location assertion
		// expects paths under these two roots.
		System.setProperty("release.location", locations.resolve("release").toString());
		System.setProperty("binary.location", locations.resolve("bin").toString());
		manager = ServiceLocator.getService(ReleaseManager.class);
	}

	/** A class project whose Makefile appends its variables to made.txt, or fails when told to. */
	FesaDocument project(String name, boolean failing) throws Exception {
		// getParent turns the created src folder back into the project root, where the Makefile
		// and made.txt live.
		Path project = Files.createDirectories(workspace.resolve(name).resolve("src")).getParent();
		Files.writeString(project.resolve("src").resolve(name + ".design"), "<equipment-model/>");
		// With failing set, the recipe's first line is false, which exits non-zero so make stops
		// before the echo. Otherwise that line is empty. A successful run appends a line such as
		// "1 1 PRO L867".
		Files.writeString(project.resolve("Makefile"), "all:\n\t" + (failing ? "false" : "")
				+ "\n\techo \"$(SKIP_SVN_SYNC_CHECK) $(SKIP_CODEGEN_SYNC_CHECK) $(CLASS_DEPS) $(CPU)\" >> made.txt\n");
		return new FesaDocument(project.resolve("src").toFile(), name + ".design");
	}

	List<String> made(String name) throws Exception {
		Path made = workspace.resolve(name).resolve("made.txt");
		// An empty list means make never ran or never reached the echo.
		return Files.exists(made) ? Files.readAllLines(made) : List.of();
	}

	@Test
	void locationsAndReleaseState() throws Exception {
		assertEquals(locations.resolve("release/fesa-class").toFile(), manager.getClassReleaseLocation());
		assertEquals(locations.resolve("release/fesa-deploy-unit").toFile(), manager.getDeployUnitReleaseLocation());
		// Binaries go to bin/fesa-class/<cpu>, one folder per CPU.
		assertEquals(locations.resolve("bin/fesa-class/L867").toFile(), manager.getClassBinaryLocation("L867"));

		Version version = new Version("1.2.0");
		// isReleased is expected to be true only when bin/<type folder>/<cpu>/<name>/<version>
		// exists, so the same version is unreleased on another CPU. A null project type throws.
		Files.createDirectories(locations.resolve("bin/fesa-class/L867/A/1.2.0"));
		Files.createDirectories(locations.resolve("bin/fesa-deploy-unit/L868/D/1.2.0"));
		assertTrue(manager.isReleased("A", version, ProjectType.CLASS_PROJECT, "L867"));
		assertFalse(manager.isReleased("A", version, ProjectType.CLASS_PROJECT, "L868"));
		assertFalse(manager.isReleased("A", new Version("1.3.0"), ProjectType.CLASS_PROJECT, "L867"));
		assertTrue(manager.isReleased("D", version, ProjectType.DEPLOY_UNIT_PROJECT, "L868"));
		assertThrows(FesaException.class, () -> manager.isReleased("A", version, null, "L867"));
	}

	@Test
	void makeReleasesRunInTheProjectFolder() throws Exception {
		FesaDocument a = project("A", false);
		manager.release(a, "L867");
		assertEquals(List.of("1 1 PRO L867"), made("A"));

		// Releasing for two FECs runs make once per FEC, both with CPU L868, so the earlier single
		// line grows to three.
		manager.release(a, "L868", List.of("fec1", "fec2"), false);
		assertEquals(List.of("1 1 PRO L867", "1 1 PRO L868", "1 1 PRO L868"), made("A"));

		FesaException e = assertThrows(FesaException.class, () -> manager.release(project("B", true), "L867"));
		// A failing make surfaces as a FesaException whose message names the CPU.
		assertTrue(e.getMessage().contains("for CPU L867"), e.getMessage());
	}

	@Test
	void dependentEntitiesAreReleasedOnTheirCpus() throws Exception {
		// Documents and CPU sets pair up by index: B (failing) on L867 and A on L868.
		List<FesaDocument> documents = List.of(project("B", true), project("A", false));
		List<Set<String>> cpus = List.of(Set.of("L867"), Set.of("L868"));

		// With false, B's failure aborts the batch before A is made.
		assertThrows(FesaException.class, () -> manager.releaseDependentEntities(documents, cpus, false));
		assertEquals(List.of(), made("A"));

		// With true, B's failure does not throw and A is made once for L868.
		manager.releaseDependentEntities(documents, cpus, true);
		assertEquals(List.of("1 1 PRO L868"), made("A"));
	}

	@Test
	void navigatorZipIsCopiedToTheDeployUnitRelease() throws Exception {
		Path fec = Files.createDirectories(workspace.resolve("DU/src/test/fec1"));
		Files.writeString(fec.resolve("A.instance"), "<instantiation-unit/>");
		FesaDocument instance = new FesaDocument(fec.toFile(), "A.instance");
		// Without a zip named after the FEC folder, releasing the navigator throws.
		assertThrows(FesaException.class, () -> manager.releaseNavigator(instance));

		Files.writeString(fec.resolve("fec1.zip"), "zip");
		manager.releaseNavigator(instance);
		try (var copies = Files.list(locations.resolve("release/fesa-deploy-unit/fecs/DU"))) {
			// The copy lands under fecs/<deploy unit> and is named FEC name plus instance file
			// name plus ".zip".
			assertEquals(List.of("fec1A.instance.zip"), copies.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
		}
	}

	/** A class design in the workspace that associates the given classes. */
	FesaDocument design(String name, String... associated) throws Exception {
		// Each associated class gets one association header at version 1.0.0.
		String relations = "";
		for (String other : associated) {
			relations += ReleaseCheckerTest.header("association", other, "1.0.0");
		}
		return ReleaseCheckerTest.design(workspace, name, "1.0.0", relations, "");
	}

	List<String> sorted(FesaDocument... documents) {
		return manager.sortForRelease(List.of(documents)).stream().map(c -> c.key).collect(Collectors.toList());
	}

	@Test
	void sortForReleasePutsEachDocumentAfterAllItDependsOn() throws Exception {
		FesaDocument du = ReleaseCheckerTest.deployUnit(workspace, "DU2", "Mike");
		// Mike and Zulu depend on nothing, Alpha2 on Zulu and DU2 on Mike. The expected orders fit
		// dependency depth first and name second: Mike and Zulu at depth 0, then Alpha2 and DU2 at
		// depth 1. In the next line Cobra, Baker and Able sit at depths 0, 1 and 2.
		assertEquals(List.of("Mike", "Zulu", "Alpha2", "DU2"), sorted(design("Mike"), design("Alpha2", "Zulu"), design("Zulu"), du));
		assertEquals(List.of("Cobra", "Baker", "Able"), sorted(design("Able", "Baker"), design("Baker", "Cobra"), design("Cobra")));
		// A cycle does not loop: both are as deep, so by name.
		assertEquals(List.of("X", "Y"), sorted(design("Y", "X"), design("X", "Y")));
	}

	@Test
	void environmentsAndDatabaseExport() throws Exception {
		List<ReleaseEnvironment> environments = manager.getReleaseEnvironments();
		// The environments come production first, then development; production uses the PRODUCTION
		// version format.
		assertEquals(List.of("production", "development"), environments.stream().map(ReleaseEnvironment::getName).collect(Collectors.toList()));
		assertEquals(VersionFormat.PRODUCTION, environments.get(0).getVersionFormat());

		ReleaseEnvironment environment = new DefaultReleaseEnvironment();
		environment.setEnvironment("staging", VersionFormat.DEVELOPMENT);
		assertEquals("staging", environment.getName());
		assertEquals(VersionFormat.DEVELOPMENT, environment.getVersionFormat());

		List<String> databases = new ArrayList<>();
		// A fresh manager, not the service one, so the mock database manager affects only this
		// instance. The export is expected to succeed and to hand "int" to setReleaseDatabase
		// exactly once.
		DefaultReleaseManager exporter = new DefaultReleaseManager();
		exporter.setDataBaseManager(new DataBaseManagerMock() {
			@Override
			public void setReleaseDatabase(String releaseDatabase) {
				databases.add(releaseDatabase);
			}
		});
		assertTrue(exporter.exportAllToDatabase(project("A", false), "int"));
		assertEquals(List.of("int"), databases);
	}
}
