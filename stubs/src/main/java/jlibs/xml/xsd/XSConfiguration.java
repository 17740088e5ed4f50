/*
 * Small replacement written for this project: the served jlibs (in.jlibs:jlibs-xsd 3.0.1) has no
 * XSConfiguration. Only the settings the instantiation manager sets are here.
 */
package jlibs.xml.xsd;

/**
 * Settings for generating and promoting documents with {@link XSPromoter}. The defaults follow
 * jlibs' XSInstance, except that the content model is not shown. XSPromoter always writes the
 * same document for a schema, with the fewest elements and one list item: it reads neither
 * showContentModel, randomizeValues, the maximums nor the list item counts.
 */
public class XSConfiguration {

	/** Write the content model of each element as a comment. */
	public boolean showContentModel = false;

	/** Write attributes whose value the schema fixes. */
	public boolean generateFixedAttributes = true;

	/** Write optional attributes. */
	public boolean generateOptionalAttributes = true;

	/** Write optional elements. */
	public boolean generateOptionalElements = true;

	/** Pick repeat counts and values at random (XSPromoter never does). */
	public boolean randomizeValues = true;

	/** Fewest times a repeatable element is written. */
	public int minimumElementsGenerated = 2;

	/** Most times a repeatable element is written. */
	public int maximumElementsGenerated = 2;

	/** Fewest items written in a list value. */
	public int minimumListItemsGenerated = 2;

	/** Most items written in a list value. */
	public int maximumListItemsGenerated = 2;
}
