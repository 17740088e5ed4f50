/*
 * Warning raised when a tag for the document's version already exists, telling that local changes
 * are then not taken into account.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

public class TagAlreadyExists extends DefaultReleaseProblem {

	public TagAlreadyExists(FesaDocument document, String version) {
		super(ReleaseProblem.Level.WARNING, document, "Tag for product version "
				+ version + " already exists so local modifications or uncommitted required files will not be taken into account.", null);
	}
}
