/*
 * Reads the design named by the first argument and prints its header, the headers of its
 * associations and compositions, and its property names. It then validates the same document
 * without fixes, so the file is not rewritten, and prints each finding.
 */
package cern.fesa.examples;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;

import java.io.File;

/**
 * Reads a class design and prints its header, relationships, properties and validation findings.
 * Usage: ReadDesign &lt;path to a .design file&gt;
 */
public class ReadDesign {

	public static void main(String[] args) throws Exception {
		// Made absolute so that getParentFile is not null for a bare name such as "X.design".
		File file = new File(args[0]).getAbsoluteFile();
		FesaDocument document = new FesaDocument(file.getParentFile(), file.getName());
		// A deploy unit or instance file reads as another entity, and the cast then throws
		// ClassCastException.
		DesignClass design = (DesignClass) document.read();

		Header header = design.getHeader();
		System.out.println("Class: " + header.getName() + " " + header.getVersion() + " (" + header.getState() + ")");
		for (DesignClassHeader association : design.getAssociations()) {
			System.out.println("Association: " + association.getName() + " " + association.getVersion());
		}
		for (DesignClassHeader composition : design.getCompositions()) {
			System.out.println("Composition: " + composition.getName() + " " + composition.getVersion());
		}
		System.out.println("Properties: " + String.join(", ", design.getPropertyNames()));
		// The validator parses the file again; if it cannot, it returns a single ERROR finding.
		for (FesaDocumentError error : new Validator().validate(document, false)) {
			System.out.println("Validation: " + error);
		}
	}
}
