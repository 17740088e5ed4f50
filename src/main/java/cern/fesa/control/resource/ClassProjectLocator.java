package cern.fesa.control.resource;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

/**
 * Finds the design of a class, in the workspace (<code>&lt;workspace&gt;/&lt;name&gt;/src/&lt;name&gt;.design</code>)
 * or among the released classes (<code>&lt;class release location&gt;/&lt;name&gt;/&lt;version&gt;/&lt;name&gt;.design</code>).
 * The release locations are those of the {@link ReleaseManager} that the {@link ServiceLocator} serves.
 */
public class ClassProjectLocator {

	/**
	 * @param workspace the workspace folder
	 * @param name the class name
	 * @param version the version wanted, or null for any version
	 * @return the design of the class project in the workspace, or null if there is none of that
	 *         version
	 * @throws FesaException if the design cannot be read
	 */
	public static FesaDocument getLocalClass(File workspace, String name, Version version) throws FesaException {
		File project = new File(workspace, name);
		FesaDocument design = new FesaDocument(new File(project, FesaDocument.SOURCE_FOLDER),
				name + FesaDocument.DESIGN_EXTENSION);
		if (!design.isFile()) {
			return null;
		}
		if (version != null && !version.equals(design.read().getVersion())) {
			return null;
		}
		return design;
	}

	/**
	 * @param name the class name
	 * @param version the released version
	 * @return the released design of that version, or null if it is not released
	 */
	public static FesaDocument getReleasedClass(String name, Version version) {
		File releaseLocation = releaseManager().getClassReleaseLocation();
		FesaDocument design = new FesaDocument(new File(new File(releaseLocation, name), version.toString()),
				name + FesaDocument.DESIGN_EXTENSION);
		return design.isFile() ? design : null;
	}

	/**
	 * @param workspace the workspace folder
	 * @param name the class name
	 * @param version the version wanted
	 * @return the design in the workspace if it has that version, else the released one, else null
	 * @throws FesaException if the local design cannot be read
	 */
	public static FesaDocument getClass(File workspace, String name, Version version) throws FesaException {
		FesaDocument design = getLocalClass(workspace, name, version);
		return design != null ? design : getReleasedClass(name, version);
	}

	/**
	 * @param name the class name
	 * @param version the version
	 * @param cpu the cpu
	 * @return true if the class's binaries of that version are released for the cpu
	 * @throws FesaException if the release manager cannot tell
	 */
	public static boolean isClassReleased(String name, Version version, String cpu) throws FesaException {
		return releaseManager().isReleased(name, version, ProjectType.CLASS_PROJECT, cpu);
	}

	private static ReleaseManager releaseManager() {
		return ServiceLocator.getService(ReleaseManager.class);
	}
}
