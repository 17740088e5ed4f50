/*
 * Warning naming a project's uncommitted required files. The relative paths are joined into the
 * message with tab-newline separators, and the constructor resolves each of them against the
 * document's project path to build a second, absolute list.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UncommittedFiles extends DefaultReleaseProblem {

	private final List<String> fileRelativePaths;
	private List<String> fileAbsolutePaths = new ArrayList<String>();

	public UncommittedFiles(FesaDocument document, List<String> fileRelativePaths) {
		super(ReleaseProblem.Level.WARNING, document,
				"Following files are not committed on the repository: " + String.join("\t\n", fileRelativePaths), null);
		this.fileRelativePaths = fileRelativePaths;
		this.setAbsoluteFilePaths(document.getProjectPath().getPath());
	}
	
	/**
	 * Returns the relative paths exactly as they were given, not the resolved ones.
	 */
	public List<String> getAbsoluteFileNames() {
		return this.fileRelativePaths;
	}
	
	public List<String> getAbsoluteFilePaths() {
		return this.fileAbsolutePaths;
	}
	
	/**
	 * Appends to the existing list, so calling this again with a root adds a second copy of every
	 * path.
	 */
	public void setAbsoluteFilePaths(String rootPath) {
		for(String s: this.fileRelativePaths) {
			File f = new File(rootPath, s);
			fileAbsolutePaths.add(f.getAbsolutePath());
		}
	}
	
}
