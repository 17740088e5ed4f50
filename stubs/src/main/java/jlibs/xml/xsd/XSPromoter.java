/*
 * Small replacement written for this project: the served jlibs (in.jlibs:jlibs-xsd 3.0.1) has no
 * XSPromoter. generate() and promote() are written here from what the instantiation manager needs
 * of them; jlibs' XSInstance is not used, as it picks choice branches and repeat counts at random.
 */
package jlibs.xml.xsd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import jlibs.xml.sax.XMLDocument;

import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.util.NamespaceSupport;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Writes documents for a schema without a target namespace: new ones ({@link #generate}) and old
 * ones brought to a changed schema ({@link #promote}).
 */
public class XSPromoter {

	private final XSConfiguration configuration;

	/**
	 * @param configuration settings for the documents written
	 */
	public XSPromoter(XSConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Writes a document for the global element, walking the schema as {@link #promote} does with
	 * no old document: of a choice the first branch, each element as often as its minOccurs needs
	 * (at least the configured minimum where maxOccurs allows), optional elements and attributes
	 * only if the settings ask for them, fixed attributes as they say, and fixed, default or
	 * {@link #sample} values. The same schema always gives the same document.
	 *
	 * @param xsModel the schema
	 * @param rootElement global element to write
	 * @param doc where the document goes
	 * @throws IllegalArgumentException if the schema has no such global element
	 */
	public void generate(XSModel xsModel, QName rootElement, XMLDocument doc) {
		write(xsModel, rootElement.getLocalPart(), null, doc);
	}

	/**
	 * Writes the old document again for the schema. Walking the schema from the global element
	 * named like the old root, it keeps each old element and attribute the schema still declares
	 * at that place (in the schema's order, a value only if still valid for its type), drops the
	 * rest, and adds what the schema requires and the old document lacks (fixed, default or
	 * {@link #sample} values). Of a choice, the first branch that takes old content is written,
	 * else the first branch.
	 *
	 * @param xsModel the new schema
	 * @param old the document to promote
	 * @param doc where the promoted document goes
	 * @throws IllegalArgumentException if the schema has no global element for the old root
	 */
	public void promote(XSModel xsModel, Document old, XMLDocument doc) {
		write(xsModel, old.getDocumentElement().getNodeName(), old.getDocumentElement(), doc);
	}

	/**
	 * @param root the old root element, or null to generate the document
	 */
	private void write(XSModel xsModel, String rootName, Element root, XMLDocument doc) {
		XSElementDeclaration declaration = xsModel.getElementDeclaration(rootName, null);
		if (declaration == null) {
			throw new IllegalArgumentException("Schema declares no element " + rootName);
		}
		try {
			doc.startDocument();
			element(declaration, root, doc);
			doc.endDocument();
		} catch (SAXException e) {
			throw new IllegalStateException("Could not write document: " + e.getMessage(), e);
		}
	}

	/**
	 * @param old the old element, or null to generate it
	 */
	private void element(XSElementDeclaration declaration, Element old, XMLDocument doc) throws SAXException {
		doc.startElement(declaration.getName());
		XSTypeDefinition type = declaration.getTypeDefinition();
		XSSimpleTypeDefinition simpleType = null;
		if (type instanceof XSComplexTypeDefinition) {
			XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) type;
			XSObjectList uses = complexType.getAttributeUses();
			for (int i = 0; i < uses.getLength(); i++) {
				attribute((XSAttributeUse) uses.item(i), old, doc);
			}
			simpleType = complexType.getSimpleType();
			if (complexType.getParticle() != null) {
				List<Element> pending = new ArrayList<Element>();
				for (Node n = old == null ? null : old.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						pending.add((Element) n);
					}
				}
				particle(complexType.getParticle(), pending, doc);
			}
		} else {
			simpleType = (XSSimpleTypeDefinition) type;
		}
		if (simpleType != null) {
			String value = old == null ? null : old.getTextContent();
			doc.addText(value(simpleType, value, declaration.getConstraintType(), declaration.getValueConstraintValue(),
					declaration.getName()));
		}
		doc.endElement();
	}

	private void attribute(XSAttributeUse use, Element old, XMLDocument doc) throws SAXException {
		XSAttributeDeclaration declaration = use.getAttrDeclaration();
		String name = declaration.getName();
		short constraintType = use.getConstraintType();
		XSValue constraint = use.getValueConstraintValue();
		if (constraintType == XSConstants.VC_NONE) {
			constraintType = declaration.getConstraintType();
			constraint = declaration.getValueConstraintValue();
		}
		String value = old != null && old.hasAttribute(name) ? old.getAttribute(name) : null;
		if (valid(declaration.getTypeDefinition(), value) || use.getRequired()
				|| old == null && configuration.generateOptionalAttributes
				|| constraintType == XSConstants.VC_FIXED && configuration.generateFixedAttributes) {
			doc.addAttribute(name, value(declaration.getTypeDefinition(), value, constraintType, constraint, name));
		}
	}

	/**
	 * @return the fixed value, else the old value if valid, else the default or a sample value
	 */
	private static String value(XSSimpleTypeDefinition type, String old, short constraintType, XSValue constraint, String name) {
		if (constraintType == XSConstants.VC_FIXED || constraintType == XSConstants.VC_DEFAULT && !valid(type, old)) {
			return constraint.getNormalizedValue();
		}
		String value = valid(type, old) ? old : sample(type, name);
		return value == null ? name : value;
	}

	/**
	 * Writes old elements the particle takes from pending (removing them), then generates ones up
	 * to the particle's minimum: its minOccurs, at least the configured minimum where maxOccurs
	 * allows, none if optional and optional elements are not generated.
	 */
	private void particle(XSParticle particle, List<Element> pending, XMLDocument doc) throws SAXException {
		int max = particle.getMaxOccursUnbounded() ? Integer.MAX_VALUE : particle.getMaxOccurs();
		int min = particle.getMinOccurs() == 0 && !configuration.generateOptionalElements ? 0
				: Math.max(particle.getMinOccurs(), Math.min(configuration.minimumElementsGenerated, max));
		XSTerm term = particle.getTerm();
		if (term instanceof XSElementDeclaration) {
			XSElementDeclaration declaration = (XSElementDeclaration) term;
			int count = 0;
			for (Iterator<Element> it = pending.iterator(); it.hasNext() && count < max;) {
				Element old = it.next();
				if (old.getNodeName().equals(declaration.getName())) {
					it.remove();
					element(declaration, old, doc);
					count++;
				}
			}
			for (; count < min; count++) {
				element(declaration, null, doc);
			}
		} else if (term instanceof XSModelGroup) {
			XSModelGroup group = (XSModelGroup) term;
			XSObjectList particles = group.getParticles();
			for (int count = 0; count < max; count++) {
				int before = pending.size();
				if (count >= min && !takes(group, pending)) {
					break;
				}
				if (group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE && particles.getLength() > 0) {
					XSParticle chosen = (XSParticle) particles.item(0);
					for (int i = particles.getLength() - 1; i >= 0; i--) {
						if (takes(((XSParticle) particles.item(i)).getTerm(), pending)) {
							chosen = (XSParticle) particles.item(i);
						}
					}
					particle(chosen, pending, doc);
				} else {
					for (int i = 0; i < particles.getLength(); i++) {
						particle((XSParticle) particles.item(i), pending, doc);
					}
				}
				if (count >= min && pending.size() == before) {
					break;
				}
			}
		}
	}

	/**
	 * @return true if the term declares an element named like one of the pending ones
	 */
	private static boolean takes(XSTerm term, List<Element> pending) {
		if (term instanceof XSElementDeclaration) {
			for (Element old : pending) {
				if (old.getNodeName().equals(term.getName())) {
					return true;
				}
			}
		} else if (term instanceof XSModelGroup) {
			XSObjectList particles = ((XSModelGroup) term).getParticles();
			for (int i = 0; i < particles.getLength(); i++) {
				if (takes(((XSParticle) particles.item(i)).getTerm(), pending)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fixed sample values: the first enumeration value, the first member value of a list or union,
	 * false, a fixed date or time, a number in the allowed range, or the element or attribute name
	 * for text.
	 *
	 * @return the value, or null for other types (durations, binary, ...) whose name is not valid
	 */
	private static String sample(XSSimpleTypeDefinition type, String name) {
		StringList enumeration = type.getLexicalEnumeration();
		if (enumeration != null && enumeration.getLength() > 0) {
			return enumeration.item(0);
		}
		if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST) {
			return sample(type.getItemType(), name);
		}
		if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_UNION) {
			return sample((XSSimpleTypeDefinition) type.getMemberTypes().item(0), name);
		}
		switch (type.getBuiltInKind()) {
		case XSConstants.BOOLEAN_DT:
			return "false";
		case XSConstants.DATE_DT:
			return "2000-01-01";
		case XSConstants.TIME_DT:
			return "00:00:00";
		case XSConstants.DATETIME_DT:
			return "2000-01-01T00:00:00";
		default:
			break;
		}
		if (type.getNumeric()) {
			// 0, else the lower bound, else the upper bound, whichever is first valid
			for (String number : new String[] { "0", bound(type, XSSimpleTypeDefinition.FACET_MININCLUSIVE, 0),
					bound(type, XSSimpleTypeDefinition.FACET_MINEXCLUSIVE, 1), bound(type, XSSimpleTypeDefinition.FACET_MAXINCLUSIVE, 0),
					bound(type, XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE, -1) }) {
				if (valid(type, number)) {
					return number;
				}
			}
		}
		return valid(type, name) ? name : null;
	}

	/**
	 * @return the bound the facet gives, moved by step, or null if the type has no such facet
	 */
	private static String bound(XSSimpleTypeDefinition type, short facet, int step) {
		String value = type.getLexicalFacetValue(facet);
		return value == null ? null : new BigDecimal(value).add(BigDecimal.valueOf(step)).toPlainString();
	}

	/**
	 * @return true if the value is not null and valid for the type
	 */
	private static boolean valid(XSSimpleTypeDefinition type, String value) {
		if (value == null) {
			return false;
		}
		ValidationState context = new ValidationState();
		context.setExtraChecking(false);
		context.setNamespaceSupport(new NamespaceSupport());
		try {
			((XSSimpleType) type).validate(value, context, new ValidatedInfo());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
