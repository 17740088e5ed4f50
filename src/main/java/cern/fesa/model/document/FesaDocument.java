package cern.fesa.model.document;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * A FESA file on disk: a class design (.design), a deploy unit (.deploy) or an instance file
 * (.instance). It lies in <code>&lt;project&gt;/src/</code> or below.
 */
public class FesaDocument extends File {

	private static final long serialVersionUID = 1L;

	public static final String DESIGN_EXTENSION = ".design";

	public static final String DEPLOY_EXTENSION = ".deploy";

	public static final String INSTANCE_EXTENSION = ".instance";

	/** Folder holding a project's documents. */
	public static final String SOURCE_FOLDER = "src";

	/**
	 * @param parent folder of the document
	 * @param name file name of the document
	 */
	public FesaDocument(File parent, String name) {
		super(parent, name);
	}

	/**
	 * Parses the file afresh.
	 *
	 * @return the entity for the document's root tag
	 * @throws FesaException if the file cannot be parsed or its root is not a FESA entity
	 */
	public FesaEntity read() throws FesaException {
		Document document;
		try {
			document = XmlUtils.buildDocument(this);
		} catch (Exception e) {
			throw new FesaException("Could not read " + getPath() + ": " + e.getMessage(), e);
		}
		String root = document.getDocumentElement().getTagName();
		if (root.equals(DesignClass.ROOT_TAG)) {
			return new DesignClass(document);
		} else if (root.equals(DeployUnit.ROOT_TAG)) {
			return new DeployUnit(document);
		} else if (root.equals(InstantiationClass.ROOT_TAG)) {
			return new InstantiationClass(document);
		}
		throw new FesaException("Document " + getPath() + " has unknown root element " + root);
	}

	/**
	 * Writes the entity's document to this file, indented.
	 *
	 * @param entity the entity to write
	 * @throws FesaException if the file cannot be written
	 */
	public void write(FesaEntity entity) throws FesaException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.transform(new DOMSource(entity.getXmlDocument()), new StreamResult(this));
		} catch (Exception e) {
			throw new FesaException("Could not write " + getPath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the project folder: the folder above the nearest ancestor folder named src, or the
	 *         document's own folder when there is none
	 */
	public File getProjectPath() {
		File parent = getAbsoluteFile().getParentFile();
		for (File f = parent; f != null; f = f.getParentFile()) {
			if (f.getName().equals(SOURCE_FOLDER) && f.getParentFile() != null) {
				return f.getParentFile();
			}
		}
		return parent;
	}

	/**
	 * @return the name of the project folder
	 */
	public String getProjectName() {
		return getProjectPath().getName();
	}

	/**
	 * @return the project type for a design or deploy unit, null for an instance file
	 */
	public ProjectType getProjectType() {
		if (isDesignClass()) {
			return ProjectType.CLASS_PROJECT;
		} else if (isDeployUnit()) {
			return ProjectType.DEPLOY_UNIT_PROJECT;
		}
		return null;
	}

	public boolean isDesignClass() {
		return DESIGN_EXTENSION.equals(FileUtils.getExtension(this));
	}

	public boolean isDeployUnit() {
		return DEPLOY_EXTENSION.equals(FileUtils.getExtension(this));
	}

	public boolean isInstantiationClass() {
		return INSTANCE_EXTENSION.equals(FileUtils.getExtension(this));
	}
}
