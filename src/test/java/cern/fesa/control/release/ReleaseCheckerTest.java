/*
 * Exercises isReleasePossible on the release checker, with a JDK dynamic proxy standing in for the
 * repository manager. The proxy answers from three per-test collections. Released designs and
 * binaries are plain folders under a temp root shared by the class; release() creates them, and
 * repository() wipes them and installs a fresh proxy before each test. check() clears problems and
 * runs the checker over both CPUs, filling problems and the sorted set. problems() renders each
 * problem as "Class LEVEL message", so the assertions compare exact texts and their order.
 */
package cern.fesa.control.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReleaseCheckerTest {

	/**
	 * Every check asks for a release on both CPUs, so a binary missing for either one is reported.
	 */
	static final List<String> CPUS = List.of("L867", "L868");

	@TempDir
	static Path locations;

	@TempDir
	Path workspace;

	static ReleaseChecker checker;

	// State of the test repository: projects that are no working copy, changed files, tagged projects.
	final Set<File> notWorkingCopies = new HashSet<>();
	final Map<File, List<File>> changes = new HashMap<>();
	final Set<String> tags = new HashSet<>();

	/**
	 * problems is cleared by check(). sorted is not cleared, and the checker adds the batch to it
	 * in the TreeSet's natural order of DependencyContainer.
	 */
	final List<ReleaseProblem> problems = new ArrayList<>();
	final SortedSet<DependencyContainer> sorted = new TreeSet<>();

	@BeforeAll
	static void services() {
		// The properties must point at the shared temp root before the checker is fetched, since
		// release() writes there.
		System.setProperty("release.location", locations.resolve("release").toString());
		System.setProperty("binary.location", locations.resolve("bin").toString());
		checker = ServiceLocator.getService(ReleaseChecker.class);
	}

	@BeforeEach
	void repository() throws Exception {
		try (Stream<Path> files = Files.walk(locations)) {
			// Reverse path order visits children before their folders, so each folder is already
			// empty when File.delete reaches it; the root itself is kept.
			files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(locations)).forEach(f -> f.toFile().delete());
		}
		// The proxy answers four methods. A project is a working copy unless listed, its status is
		// the list stored for it, a tag exists when the name is in tags, and the branch is always
		// release-1. Any other call throws UnsupportedOperationException, which makes the test
		// fail if the checker needs more.
		checker.setRepositoryManager((RepositoryManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RepositoryManager.class }, (proxy, method, args) -> switch (method.getName()) {
				case "isProjectWorkingCopy" -> !notWorkingCopies.contains(args[0]);
				case "projectStatus" -> changes.getOrDefault(args[0], List.of());
				case "doesTagExist" -> tags.contains(args[0]);
				case "getProjectBranch" -> "release-1";
				default -> throw new UnsupportedOperationException(method.getName());
				}));
	}

	static String header(String tag, String name, String version) {
		return "<" + tag + "><name>" + name + "</name><version>" + version + "</version><state>development</state></" + tag + ">";
	}

	/**
	 * The file is written as <workspace>/<name>/src/<name><extension>, the project layout the
	 * checker expects.
	 */
	static FesaDocument write(Path workspace, String name, String extension, String xml) throws Exception {
		Path src = Files.createDirectories(workspace.resolve(name).resolve("src"));
		Files.writeString(src.resolve(name + extension), xml);
		return new FesaDocument(src.toFile(), name + extension);
	}

	/** A class design with its relationships (association / composition headers) and further content. */
	static FesaDocument design(Path workspace, String name, String version, String relations, String body) throws Exception {
		return write(workspace, name, ".design", "<equipment-model>" + header("information", name, version)
				+ "<relationship>" + relations + "</relationship>" + body + "</equipment-model>");
	}

	/**
	 * The deploy unit references one class at version 1.0.0.
	 */
	static FesaDocument deployUnit(Path workspace, String name, String className) throws Exception {
		return write(workspace, name, ".deploy", "<deploy-unit>" + header("information", name, "1.0.0")
				+ header("class", className, "1.0.0") + "</deploy-unit>");
	}

	/** Releases the class design (release location) and, for each cpu given, its binaries. */
	static void release(String name, String version, String... cpus) throws Exception {
		// The design goes to release/fesa-class/<name>/<version>, and each CPU gets an empty
		// folder bin/fesa-class/<cpu>/<name>/<version>. Called without CPUs, only the design is
		// released.
		Path folder = Files.createDirectories(locations.resolve("release/fesa-class").resolve(name).resolve(version));
		Files.writeString(folder.resolve(name + ".design"), "<equipment-model>" + header("information", name, version) + "</equipment-model>");
		for (String cpu : cpus) {
			Files.createDirectories(locations.resolve("bin/fesa-class").resolve(cpu).resolve(name).resolve(version));
		}
	}

	boolean check(boolean ignoreFesaDocuments, FesaDocument... documents) {
		problems.clear();
		return checker.isReleasePossible(List.of(documents), CPUS, problems, sorted, ignoreFesaDocuments);
	}

	List<String> problems() {
		return problems.stream().map(p -> p.getClass().getSimpleName() + " " + p.getLevel() + " " + p.getMessage()).collect(Collectors.toList());
	}

	@Test
	void releasableBatchComesSortedByDependencies() throws Exception {
		FesaDocument du = deployUnit(workspace, "DU", "Alpha");
		FesaDocument alpha = design(workspace, "Alpha", "1.0.0", header("association", "Beta", "1.0.0") + header("composition", "Gamma", "1.0.0"), "");
		FesaDocument beta = design(workspace, "Beta", "1.0.0", "", "");
		FesaDocument gamma = design(workspace, "Gamma", "1.0.0", "", "");

		assertTrue(check(false, du, alpha, beta, gamma), problems().toString());
		// DU depends on Alpha, and Alpha on Beta and Gamma, so the leaves come first and the
		// deploy unit last.
		assertEquals(List.of("Beta", "Gamma", "Alpha", "DU"), sorted.stream().map(c -> c.key).collect(Collectors.toList()));
		// Each project is on a release branch: one INFO each.
		assertEquals(4, problems.stream().filter(p -> p instanceof ProjectReleaseBranch && p.getLevel() == ReleaseProblem.Level.INFO).count());
	}

	@Test
	void invalidReleasedOrScatteredDocumentsAreRefused() throws Exception {
		// A default of 200 does not fit int8_t (-128 to 127), so the design is invalid.
		FesaDocument invalid = design(workspace, "Alpha", "1.0.0", "", "<data><device-data><setting><field name=\"f\">"
				+ "<scalar type=\"int8_t\"/><default>200</default></field></setting></device-data></data>");
		assertFalse(check(false, invalid));
		assertEquals(List.of("InvalidDocument ERROR Document is invalid: Alpha.design"), problems());

		FesaDocument beta = design(workspace, "Beta", "1.0.0", "", "");
		// Beta's binaries exist only for L868, and only that CPU is reported.
		release("Beta", "1.0.0", "L868");
		assertFalse(check(false, beta));
		assertEquals(List.of("AlreadyReleased ERROR Beta.design is already released for CPU L868"), problems());

		// Gamma lives in a different workspace folder from Delta, which alone refuses the batch.
		FesaDocument gamma = design(workspace.resolve("other"), "Gamma", "1.0.0", "", "");
		FesaDocument delta = design(workspace, "Delta", "1.0.0", "", "");
		assertFalse(check(false, gamma, delta));
		assertEquals(List.of("DefaultReleaseProblem ERROR Not all fesa documents are in the same workspace."), problems());
	}

	@Test
	void relationsMustBeInTheBatchOrReleased() throws Exception {
		FesaDocument alpha = design(workspace, "Alpha", "1.0.0", header("association", "Beta", "1.0.0") + header("composition", "Gamma", "1.0.0"), "");
		release("Gamma", "1.0.0", "L867", "L868");
		// Beta is neither in the batch nor released; Gamma is released for both CPUs, so only Beta
		// is reported.
		assertFalse(check(false, alpha));
		assertEquals(List.of("UnsatisfiedDependency ERROR Document Alpha.design depends on Beta 1.0.0 which is not released."), problems());

		// The association is released (a newer local version draws a warning); the composition
		// must be released for every cpu.
		release("Beta", "1.0.0");
		// A local Beta 1.1.0 next to the released 1.0.0 draws the LocalClassVersionNotUsed
		// warning.
		design(workspace, "Beta", "1.1.0", "", "");
		// This rewrites Gamma's released design without binaries. Deleting the L868 folder leaves
		// Gamma's binaries on L867 only, so the composition fails for L868 alone. Beta, an
		// association, passes with no binaries at all.
		release("Gamma", "1.0.0");
		Files.delete(locations.resolve("bin/fesa-class/L868/Gamma/1.0.0"));
		assertFalse(check(false, alpha));
		assertEquals(List.of("LocalClassVersionNotUsed WARNING Alpha.design doesn't reference local class Beta 1.1.0; instead, it references the already released version 1.0.0",
				"UnsatisfiedDependency ERROR Document Alpha.design depends on Gamma 1.0.0 for CPU L868 which is not released."), problems());

		release("Gamma", "1.0.0", "L868");
		assertTrue(check(false, alpha), problems().toString());
		// The check passes while the local-version warning stays.
		assertEquals(ReleaseProblem.Level.WARNING, problems.get(0).getLevel());
	}

	@Test
	void projectsMustBeCommittedWorkingCopies() throws Exception {
		FesaDocument alpha = design(workspace, "Alpha", "1.0.0", "", "");
		// The proxy keys working-copy and status answers on this project folder.
		File project = alpha.getProjectPath();
		notWorkingCopies.add(project);
		assertFalse(check(false, alpha));
		assertEquals(List.of("ProjectNotOnRepository ERROR Project is not shared on repository: Alpha.design"), problems());

		notWorkingCopies.clear();
		// Of the three changes, notes.txt is left out of the warning. The remaining files are
		// joined by a tab and a newline, and the branch INFO comes first.
		changes.put(project, List.of(new File("Makefile"), new File("src/Alpha.design"), new File("notes.txt")));
		assertFalse(check(false, alpha));
		assertEquals(List.of("ProjectReleaseBranch INFO Alpha.design will be released from the following branch: release-1",
				"UncommittedFiles WARNING Following files are not committed on the repository: Makefile\t\nsrc/Alpha.design"), problems());

		// Uncommitted design files may be ignored: they give an INFO only.
		changes.put(project, List.of(new File("src/Alpha.design")));
		// With ignoreFesaDocuments set, an uncommitted design no longer blocks the release and is
		// reported as an INFO, the second problem.
		assertTrue(check(true, alpha));
		assertEquals("DefaultReleaseProblem INFO Local changes are not committed on the repository: Alpha.design", problems().get(1));

		// With a tag for the version, local changes do not count.
		changes.put(project, List.of(new File("Makefile")));
		// doesTagExist is answered from the name alone. Once the tag exists, the TagAlreadyExists
		// warning is the only problem, and no branch INFO is given.
		tags.add("Alpha");
		assertTrue(check(false, alpha));
		assertEquals(List.of("TagAlreadyExists WARNING Tag for product version 1.0.0 already exists so local modifications or uncommitted required files will not be taken into account."), problems());
	}
}
