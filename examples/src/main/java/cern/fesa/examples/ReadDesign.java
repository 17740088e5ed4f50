package cern.fesa.examples;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;

import java.io.File;

/**
 * Reads a class design and prints its header, relationships and properties.
 * Usage: ReadDesign &lt;path to a .design file&gt;
 */
public class ReadDesign {

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]).getAbsoluteFile();
		DesignClass design = (DesignClass) new FesaDocument(file.getParentFile(), file.getName()).read();

		Header header = design.getHeader();
		System.out.println("Class: " + header.getName() + " " + header.getVersion() + " (" + header.getState() + ")");
		for (DesignClassHeader association : design.getAssociations()) {
			System.out.println("Association: " + association.getName() + " " + association.getVersion());
		}
		for (DesignClassHeader composition : design.getCompositions()) {
			System.out.println("Composition: " + composition.getName() + " " + composition.getVersion());
		}
		System.out.println("Properties: " + String.join(", ", design.getPropertyNames()));
	}
}
