/*
 * Locates the generated XML view files of a FESA class and collects names from the classes a
 * design associates with or composes. getView builds the file name from the class name plus a view
 * suffix, then uses the local workspace copy if the class is found there, otherwise the release
 * area given by the ReleaseManager service, otherwise it fails. Each collecting method resolves
 * every referenced class header through ClassProjectLocator, reads it as a DesignClass and merges
 * its items into one result, qualifying constants, enums, structs and custom types as
 * "Owner::name". The first referenced class that cannot be found aborts the whole call with a
 * FesaXmlException tied to that header's XML element, so no partial result is returned.
 */
package cern.fesa.control.finder;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * <code>ClassViewsFinder</code> Finds views on header.
 */

public class ClassViewsFinder {


	/**
	 * Suffixes are appended directly to the class name with no separator, e.g. class "Foo" with
	 * SCHEDULING gives "FooSchedulingView.xml".
	 */
	private static final String INHERITED_VIEW = "InheritedView.xml";
	private static final String COMPOSED_VIEW = "ComposedView.xml";
	private static final String ASSOCIATED_VIEW = "AssociatedView.xml";
	private static final String SCHEDULING_VIEW = "SchedulingView.xml";

	/**
	 * Separators on both ends let this sit between the class folder and the file name, e.g. on
	 * Unix workspace/Foo/generated/xml/FooSchedulingView.xml.
	 */
	private static final String LOCAL_VIEW_LOCATION = File.separator + "generated" + File.separator + "xml"
			+ File.separator;

	/**
	 * Appended to every "not found" message thrown by this class.
	 */
	private static final String HELP = "Check if class is either released or locally synchronized with proper version";

	/**
	 * Each constant selects exactly one of the view file suffixes in getView.
	 */
	public enum ViewType {
		SCHEDULING, INHERITED, COMPOSED, ASSOCIATED
	};

	/**
	 * Gets the specified view for header header.
	 * 
	 * @param workspace
	 *            In which the search for generated files is done.
	 * @param header
	 *            VIew is found according to parent header.
	 * @param viewType
	 *            Type of view to retrieve.
	 * @return The view xml file.
	 */

	public static File getView(File workspace, Header header, ViewType viewType) throws FesaException {
		Version classVersion = header.getVersion();
		String className = header.getName();
		String fileName = className;

		switch (viewType) {
		case SCHEDULING:
			fileName += SCHEDULING_VIEW;
			break;
		case ASSOCIATED:
			fileName += ASSOCIATED_VIEW;
			break;
		case COMPOSED:
			fileName += COMPOSED_VIEW;
			break;
		case INHERITED:
			fileName += INHERITED_VIEW;
			break;
		default:
			break;
		}

		// Both lookups run on every call, but the local copy takes precedence; the released copy
		// is used only when no local one is found.
		FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, className, classVersion);
		FesaDocument releasedClass = ClassProjectLocator.getReleasedClass(className, classVersion);

		File external = null;
		if (localClass != null) {
			external = new File(workspace, className + LOCAL_VIEW_LOCATION + fileName);
		} else if (releasedClass != null) {
			// Released views sit under releaseLocation/className/version/, with the version
			// written by its toString, e.g. releaseLocation/Foo/<version>/FooSchedulingView.xml.
			File releaseLocation = ServiceLocator.getService(ReleaseManager.class)
					.getClassReleaseLocation();
			external = new File(releaseLocation, className + File.separator + classVersion + File.separator + fileName);
		} else {
			// The header's root element is attached so the error can be traced to the XML that
			// referenced the missing class.
			throw new FesaXmlException("Class " + className + " v" + classVersion + " not found. " + HELP,
					header.getHeaderRoot());
		}

		// Only the owning class is checked; the view file path is built but its existence is not
		// tested, so callers must cope with a file that is absent.
		return external;
	}

	/**
	 * Merges the subscribable property names of every associated class, left unqualified, into one
	 * sorted set where duplicates across classes collapse to one entry; no associations gives an
	 * empty set.
	 */
	public static SortedSet<String> getAssociatedClassProps(DesignClass design, File workspaceRoot) throws FesaException {
		FesaDocument associatedDoc = null;
		DesignClass associatedDesign = null;
		List<DesignClassHeader> associations = design.getAssociations();
		SortedSet<String> associatedClassProps = new TreeSet<>();

		// Each association is resolved by its header's name and version, and the found document is
		// parsed again with read() on every call.
		for (DesignClassHeader associatedHeader : associations) {
			associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(),associatedHeader.getVersion());
			if (associatedDoc != null) {
				associatedDesign = (DesignClass) associatedDoc.read();
				associatedClassProps.addAll(associatedDesign.getSubscribableProperties());
			} else {
				throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion()
						+ " not found. " + HELP, associatedHeader.getHeaderRoot());
			}
		}

		return associatedClassProps;
	}
	
	/**
	 * Qualifies each custom constant with its owner, e.g. constant MAX in class Foo becomes
	 * "Foo::MAX", so equal names from different classes stay distinct.
	 */
	public static SortedSet<String> getAssociatedClassConstantNames(DesignClass design, File workspaceRoot) throws FesaException {
		
		FesaDocument associatedDoc = null;
		DesignClass associatedDesign = null;
		List<DesignClassHeader> associations = design.getAssociations();
		SortedSet<String> associatedClassConstants = new TreeSet<>();

		for (DesignClassHeader associatedHeader : associations) {
			associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
			if (associatedDoc != null) {
				associatedDesign = (DesignClass) associatedDoc.read();
				// The prefix comes from the name in the parsed design, not from the header used to
				// look it up.
				String associatedClassName = associatedDesign.getName();
				associatedDesign.getCustomConstantNames().forEach( constName -> {
					associatedClassConstants.add(associatedClassName.concat("::"+constName));
				});
			} else {
				throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion()
						+ " not found. " + HELP, associatedHeader.getHeaderRoot());
			}
		}

		return associatedClassConstants;
	}
	/**
	 * Same lookup and "Owner::name" qualification as the constant names, applied to state enum
	 * names.
	 */
	public static SortedSet<String> getAssociatedClassStateEnumNames(DesignClass design, File workspaceRoot) throws FesaException {
		
		FesaDocument associatedDoc = null;
		DesignClass associatedDesign = null;
		List<DesignClassHeader> associations = design.getAssociations();
		SortedSet<String> associatedClassStateEnumNames = new TreeSet<>();

		for (DesignClassHeader associatedHeader : associations) {
			associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
			if (associatedDoc != null) {
				associatedDesign = (DesignClass) associatedDoc.read();
				String associatedClassName = associatedDesign.getName();
				associatedDesign.getStateEnumNames().forEach( stateEnumName -> {
					associatedClassStateEnumNames.add(associatedClassName.concat("::"+stateEnumName));
				});
			} else {
				throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion()
						+ " not found. " + HELP, associatedHeader.getHeaderRoot());
			}
		}

		return associatedClassStateEnumNames;
	}
	
	/**
	 * Plain enums and bit enums land in the same set, so an enum and a bit enum with the same name
	 * in one class yield a single entry.
	 */
	public static SortedSet<String> getAssociatedClassEnumNames(DesignClass design, File workspaceRoot) throws FesaException {
		
		FesaDocument associatedDoc = null;
		DesignClass associatedDesign = null;
		List<DesignClassHeader> associations = design.getAssociations();
		SortedSet<String> associatedClassEnumNames = new TreeSet<>();

		for (DesignClassHeader associatedHeader : associations) {
			associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
			if (associatedDoc != null) {
				associatedDesign = (DesignClass) associatedDoc.read();
				String associatedClassName = associatedDesign.getName();
				associatedDesign.getEnumNames().forEach( enumName -> {
					associatedClassEnumNames.add(associatedClassName.concat("::"+enumName));
				});
				associatedDesign.getBitEnumNames().forEach( bitEnumName -> {
					associatedClassEnumNames.add(associatedClassName.concat("::"+bitEnumName));
				});
			} else {
				throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion()
						+ " not found. " + HELP, associatedHeader.getHeaderRoot());
			}
		}

		return associatedClassEnumNames;
	}
	
	/**
	 * Same lookup and qualification as the enum names, applied to struct names.
	 */
	public static SortedSet<String> getAssociatedClassStructNames(DesignClass design, File workspaceRoot) throws FesaException {
		
		FesaDocument associatedDoc = null;
		DesignClass associatedDesign = null;
		List<DesignClassHeader> associations = design.getAssociations();
		SortedSet<String> associatedClassStructNames = new TreeSet<>();

		for (DesignClassHeader associatedHeader : associations) {
			associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
			if (associatedDoc != null) {
				associatedDesign = (DesignClass) associatedDoc.read();
				String associatedClassName = associatedDesign.getName();
				associatedDesign.getStructNames().forEach( structName -> {
					associatedClassStructNames.add(associatedClassName.concat("::"+structName));
				});			} else {
				throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion()
						+ " not found. " + HELP, associatedHeader.getHeaderRoot());
			}
		}

		return associatedClassStructNames;
	}
	
	/**
	 * Returns DOM elements in association order rather than a sorted set, and renames those
	 * elements in place instead of copying them.
	 */
	public static List<Element> getAssociatedClassCustomTypeElements(DesignClass design, File workspaceRoot) throws FesaException {
		FesaDocument associatedDoc = null;
		DesignClass associatedDesign = null;
		List<DesignClassHeader> associations = design.getAssociations();
		List<Element> associatedClassCustomTypes = new ArrayList<>();

		for (DesignClassHeader associatedHeader : associations) {
			associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
			if (associatedDoc != null) {
				associatedDesign = (DesignClass) associatedDoc.read();
				String associatedClassName = associatedDesign.getName();
				// Rewrites the name attribute on the element itself, e.g. custom type "Mode" in
				// class Foo becomes "Foo::Mode"; the change lives on the elements of the freshly
				// read design.
				associatedDesign.getCustomTypeElements().forEach(customTypeElement-> {
					customTypeElement.setAttribute("name", associatedClassName.concat("::"+customTypeElement.getAttribute("name")));
				});
				associatedClassCustomTypes.addAll(associatedDesign.getCustomTypeElements());

			} else {
				throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion()
						+ " not found. " + HELP, associatedHeader.getHeaderRoot());
			}
		}

		return associatedClassCustomTypes;
	}
	
	/**
	 * Composition counterpart of getAssociatedClassProps: walks getCompositions instead of
	 * getAssociations and merges unqualified subscribable property names the same way.
	 */
	public static SortedSet<String> getComposedClassProps(DesignClass design, File workspaceRoot) throws FesaException {
		FesaDocument composedDoc = null;
		DesignClass composedDesign = null;
		List<DesignClassHeader> compositions = design.getCompositions();
		SortedSet<String> composedClassProps = new TreeSet<>();

		for (DesignClassHeader composedHeader : compositions) {
			composedDoc = ClassProjectLocator.getClass(workspaceRoot, composedHeader.getName(), composedHeader.getVersion());
			if (composedDoc != null) {
				composedDesign = (DesignClass) composedDoc.read();
				composedClassProps.addAll(composedDesign.getSubscribableProperties());
			} else {
				// As with associations, one missing composed class aborts the whole call.
				throw new FesaXmlException("Class " + composedHeader.getName() + " v" + composedHeader.getVersion()
						+ " not found. " + HELP, composedHeader.getHeaderRoot());
			}
		}

		return composedClassProps;
	}

}
