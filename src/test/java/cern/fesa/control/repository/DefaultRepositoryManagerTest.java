/*
 * The class starts svnserve and two repositories once and stops them after all tests. Around the
 * run it changes user.home and the library's timestamp sleep, and restores both at the end. The
 * tests share the two repositories, so each one uses its own project names. svn() drives the
 * command-line tools to prepare or inspect a repository independently of the manager, while
 * manager(url) builds a fresh manager bound to one repository URL.
 */
package cern.fesa.control.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * Runs the manager against a live svnserve, started on 127.0.0.1 and a free port. The server is
 * rooted at "/", so a repository's svn:// URL and its file:// URL have the same path.
 */
class DefaultRepositoryManagerTest {

	@TempDir
	static Path tmp;

	static Process server;

	/**
	 * Holds the previous user.home, which stopServer puts back.
	 */
	static String oldHome;

	/** svn://127.0.0.1:port/<tmp>/repo (anonymous write) and .../secure (login needed). */
	static String repo;

	static String secure;

	@BeforeAll
	static void startServer() throws Exception {
		// The manager reads and caches credentials under ~/.subversion: keep them in the temp folder.
		oldHome = System.setProperty("user.home", tmp.toString());
		// The tests never change a file in the second it was checked out: skip the library's wait
		// for timestamps.
		SVNFileUtil.setSleepForTimestamp(false);
		// repo allows anonymous writes. secure refuses anonymous access and allows writes only to
		// users in its passwd file.
		svn("svnadmin", "create", tmp.resolve("repo").toString());
		svn("svnadmin", "create", tmp.resolve("secure").toString());
		Files.writeString(tmp.resolve("repo/conf/svnserve.conf"), "[general]\nanon-access = write\n");
		Files.writeString(tmp.resolve("secure/conf/svnserve.conf"),
				"[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n");
		Files.writeString(tmp.resolve("secure/conf/passwd"), "[users]\nalice = secret\n");
		int port;
		// Port 0 asks the system for a free loopback port, and the socket is closed so svnserve
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// --foreground keeps svnserve a child process that destroy() can stop, -T serves with
		// threads, and -r / roots it at the file system root.
		server = new ProcessBuilder("svnserve", "-d", "--foreground", "-T", "-r", "/", "--listen-host",
				"127.0.0.1", "--listen-port", String.valueOf(port)).inheritIO().start();
		// Tries to connect every 50 ms, 101 times in all (about five seconds), then rethrows the
		// last failure.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		repo = "svn://127.0.0.1:" + port + tmp.resolve("repo").toUri().getRawPath();
		secure = "svn://127.0.0.1:" + port + tmp.resolve("secure").toUri().getRawPath();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
		System.setProperty("user.home", oldHome);
		SVNFileUtil.setSleepForTimestamp(true);
	}

	/** Runs a Subversion command line tool and returns its output. */
	static String svn(String... command) throws Exception {
		List<String> line = new ArrayList<>(List.of(command));
		// Only the svn client gets --non-interactive and a private config folder, so it never
		// prompts or reads the user's settings; svnadmin takes neither.
		if (command[0].equals("svn")) {
			line.addAll(List.of("--non-interactive", "--config-dir", tmp.resolve("cli").toString()));
		}
		Process p = new ProcessBuilder(line).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test and shows the tool's output.
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	static DefaultRepositoryManager manager(String url) {
		DefaultRepositoryManager manager = new DefaultRepositoryManager();
		manager.setRepositoryUrl(url);
		return manager;
	}

	/** A class project folder holding src/<name>.design and a build output folder. */
	static File project(String name) throws IOException {
		Path root = tmp.resolve("ws").resolve(name);
		// bin/A.class is build output that the share is expected to keep out of the repository.
		Files.createDirectories(root.resolve("bin"));
		Files.writeString(root.resolve("bin/A.class"), "binary");
		Files.createDirectories(root.resolve("src"));
		Files.writeString(root.resolve("src/" + name + ".design"), "<equipment-model/>");
		return root.toFile();
	}

	@Test
	void sharedProjectExistsIsAWorkingCopyAndCommitsItsProperties() throws Exception {
		DefaultRepositoryManager manager = manager(repo);
		File root = project("Shared");
		assertFalse(manager.doesProjectExist("Shared", ProjectType.CLASS_PROJECT));

		// A deep share imports the project into class/<name>/trunk and turns the folder into a
		// working copy.
		manager.shareProject(root, ProjectType.CLASS_PROJECT, true);
		assertTrue(manager.doesProjectExist("Shared", ProjectType.CLASS_PROJECT));
		// The project type picks the top folder, so the same name is absent under deploy-unit.
		assertFalse(manager.doesProjectExist("Shared", ProjectType.DEPLOY_UNIT_PROJECT));
		assertTrue(manager.isProjectWorkingCopy(root));
		// The workspace folder above the projects is not a working copy.
		assertFalse(manager.isProjectWorkingCopy(tmp.resolve("ws").toFile()));
		assertTrue(manager.isIgnoreConfigured(root));

		manager.commit(root, "properties", true);
		String trunk = repo + "/class/Shared/trunk";
		// bin was imported, then scheduled for deletion when its name was set to be ignored.
		assertEquals("src/\n", svn("svn", "ls", trunk));
		// These four entries are the default ignore list the share sets on the trunk.
		assertEquals("bin\nbuild\nprecompiled\ngenerated", svn("svn", "propget", "svn:ignore", trunk).strip());
		// Design files are committed with the text/xml MIME type.
		assertEquals("text/xml", svn("svn", "propget", "svn:mime-type", trunk + "/src/Shared.design").strip());

		// A shallow share imports the folder alone; its status lists the root's new svn:ignore.
		File shallow = project("Shallow");
		manager.shareProject(shallow, ProjectType.CLASS_PROJECT, false);
		assertTrue(manager.isProjectWorkingCopy(shallow));
		assertTrue(manager.isIgnoreConfigured(shallow));
		// Status paths are relative to the project: "." for the root's changed property and src
		// for the unimported folder.
		assertEquals(List.of(new File("."), new File("src")), sorted(manager.projectStatus(shallow)));
		assertEquals("", svn("svn", "ls", repo + "/class/Shallow/trunk"));
	}

	@Test
	void checkoutAddStatusCommitMissingAndDelete() throws Exception {
		DefaultRepositoryManager manager = manager(repo);
		String trunk = repo + "/class/Work/trunk";
		svn("svn", "mkdir", "--parents", "-m", "new", trunk + "/src");
		// This overload takes a full URL; the trunk exists and the tags folder does not.
		assertTrue(manager.doesProjectExist(trunk));
		assertFalse(manager.doesProjectExist(repo + "/class/Work/tags"));

		File wc = tmp.resolve("Work").toFile();
		manager.checkout(trunk, wc);
		Path src = wc.toPath().resolve("src");
		Files.writeString(src.resolve("a.design"), "a");
		Files.writeString(src.resolve("b.design"), "b");
		Files.createDirectories(wc.toPath().resolve("doc"));
		Files.writeString(wc.toPath().resolve("doc/notes.txt"), "n");
		manager.add(new File[] { src.resolve("a.design").toFile(), src.resolve("b.design").toFile() });
		// addSingleDirectory adds doc without its content, so doc/notes.txt stays in status as
		// unversioned.
		manager.addSingleDirectory(wc.toPath().resolve("doc").toFile());
		assertEquals(List.of(new File("doc"), new File("doc/notes.txt"), new File("src/a.design"), new File("src/b.design")),
				sorted(manager.projectStatus(wc)));

		manager.commit(wc, "add", true);
		assertEquals("doc/\nsrc/\n", svn("svn", "ls", trunk));
		assertEquals("a.design\nb.design\n", svn("svn", "ls", trunk + "/src"));
		// doc is committed empty, and notes.txt remains the only entry in status.
		assertEquals("", svn("svn", "ls", trunk + "/doc"));
		assertEquals(List.of(new File("doc/notes.txt")), manager.projectStatus(wc));

		Files.delete(src.resolve("a.design"));
		// Missing files come back as the absolute files given, unlike the relative paths of
		// projectStatus.
		assertEquals(List.of(src.resolve("a.design").toFile()), manager.getMissingFiles(wc));
		manager.delete(src.resolve("b.design").toFile());
		assertEquals(List.of(new File("doc/notes.txt"), new File("src/a.design"), new File("src/b.design")),
				sorted(manager.projectStatus(wc)));
		// The commit removes b.design, which was scheduled with delete, while the locally missing
		// a.design stays in the repository.
		manager.commit(wc, "delete", true);
		assertEquals("a.design\n", svn("svn", "ls", trunk + "/src"));
	}

	static List<File> sorted(List<File> files) {
		List<File> copy = new ArrayList<>(files);
		// A null comparator sorts by File's natural order, so status order does not matter to the
		// assertions.
		copy.sort(null);
		return copy;
	}

	@Test
	void tagExistsUntilDeleted() throws Exception {
		DefaultRepositoryManager manager = manager(repo);
		Version version = new Version("1.2.0");
		// Tags live at deploy-unit/<name>/tags/<version>.
		svn("svn", "mkdir", "--parents", "-m", "tag", repo + "/deploy-unit/Unit/tags/1.2.0");
		assertTrue(manager.doesTagExist("Unit", ProjectType.DEPLOY_UNIT_PROJECT, version));
		assertFalse(manager.doesTagExist("Unit", ProjectType.DEPLOY_UNIT_PROJECT, new Version("1.3.0")));

		// Deleting the tag removes only the version folder and leaves tags empty.
		manager.deleteTag("Unit", ProjectType.DEPLOY_UNIT_PROJECT, version, "drop tag");
		assertFalse(manager.doesTagExist("Unit", ProjectType.DEPLOY_UNIT_PROJECT, version));
		assertEquals("", svn("svn", "ls", repo + "/deploy-unit/Unit/tags"));
	}

	@Test
	void releaseBranchIsFoundUnderBranches() throws Exception {
		// Branches live at the repository root as branches/<project>/<branch>, apart from
		// class/<project>/trunk.
		svn("svn", "mkdir", "--parents", "-m", "branch", repo + "/branches/Rel/Rel-1", repo + "/class/Rel/trunk");
		DefaultRepositoryManager svnManager = manager(repo);
		File branch = tmp.resolve("branch").toFile();
		File trunk = tmp.resolve("trunk").toFile();
		svnManager.checkout(repo + "/branches/Rel/Rel-1", branch);
		svnManager.checkout(repo + "/class/Rel/trunk", trunk);

		// java.net.URL does not parse svn://: the branch checks run with the file:// form of the URL.
		DefaultRepositoryManager manager = manager(tmp.resolve("repo").toUri().toString());
		// The branch name is the checkout's last path segment; a trunk checkout or a folder
		// outside any working copy gives null.
		assertEquals("Rel-1", manager.getProjectBranch(branch));
		assertTrue(manager.isProjectBranchWorkingCopy(branch));
		assertNull(manager.getProjectBranch(trunk));
		assertFalse(manager.isProjectBranchWorkingCopy(trunk));
		assertNull(manager.getProjectBranch(tmp.resolve("ws").toFile()));
	}

	@Test
	void ignoreIsConfiguredOnlyWithEveryDefaultEntry() throws Exception {
		DefaultRepositoryManager manager = manager(repo);
		String trunk = repo + "/class/Ign/trunk";
		svn("svn", "mkdir", "--parents", "-m", "new", trunk);
		File wc = tmp.resolve("Ign").toFile();
		manager.checkout(trunk, wc);
		assertFalse(manager.isIgnoreConfigured(wc));

		manager.configureIgnore(wc, "bin\nbuild");
		// A list missing entries of the default does not count as configured; the no-argument call
		// sets the full default.
		assertFalse(manager.isIgnoreConfigured(wc));
		manager.configureIgnore(wc);
		assertTrue(manager.isIgnoreConfigured(wc));
		manager.commit(wc, "ignore", false);
		// After the commit the trunk's svn:ignore equals the default list.
		assertEquals(manager.getDefaultSVNIgnore(), svn("svn", "propget", "svn:ignore", trunk).strip());
	}

	@Test
	void logsInWithCredentialsWhenAnonymousAccessIsRefused() throws Exception {
		DefaultRepositoryManager wrong = manager(secure);
		wrong.setCredentialProvider(credentials("alice", "wrong"));
		// With the wrong password the manager cannot connect and throws FesaException.
		assertThrows(FesaException.class, () -> wrong.connect());

		DefaultRepositoryManager manager = manager(secure);
		manager.setCredentialProvider(credentials("alice", "secret"));
		svn("svn", "mkdir", "--parents", "-m", "new", "--username", "alice", "--password", "secret",
				secure + "/class/P/trunk");
		// The manager reads the secure repository with the provider's credentials.
		assertTrue(manager.doesProjectExist("P", ProjectType.CLASS_PROJECT));
		// checkCredential throws FesaException for a wrong password.
		assertThrows(FesaException.class, () -> manager.checkCredential("alice", "wrong"));
	}

	static CredentialProvider credentials(String user, String password) {
		// A provider that always returns the given user name and password.
		return new CredentialProvider() {
			public String getUserName() {
				return user;
			}

			public String getPassword() {
				return password;
			}
		};
	}
}
