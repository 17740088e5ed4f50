package cern.fesa.control.creation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.type.ProjectType;

import java.io.File;

/**
 * Names of the files and folders of a project, relative to the project folder.
 */
public class FesaProjectUtils {

	/**
	 * @param projectName the project name, which is also the name of its document
	 * @param projectType class or deploy-unit project
	 * @return the project's document: <code>src/&lt;name&gt;.design</code> or
	 *         <code>src/&lt;name&gt;.deploy</code>
	 */
	public static File getProjectDocument(String projectName, ProjectType projectType) {
		String extension = projectType == ProjectType.DEPLOY_UNIT_PROJECT ? FesaDocument.DEPLOY_EXTENSION
				: FesaDocument.DESIGN_EXTENSION;
		return new File(FesaDocument.SOURCE_FOLDER, projectName + extension);
	}

	/**
	 * @param projectName the project name
	 * @return the project's design source folder: <code>src/&lt;name&gt;</code>
	 */
	public static File getProjectSourceFolder(String projectName) {
		return new File(FesaDocument.SOURCE_FOLDER, projectName);
	}
}
