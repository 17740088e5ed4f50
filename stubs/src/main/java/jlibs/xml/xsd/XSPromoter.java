/*
 * Small replacement written for this project: the served jlibs (in.jlibs:jlibs-xsd 3.0.1) has no
 * XSPromoter. generate() hands on to jlibs' XSInstance; promote() is written here from what the
 * instantiation manager needs of it.
 */
package jlibs.xml.xsd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import jlibs.core.graph.Path;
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
import org.apache.xerces.xs.XSNamespaceItemList;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSValue;
import org.apache.xerces.xs.XSWildcard;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Writes documents for a schema: new ones ({@link #generate}) and old ones brought to a changed
 * schema ({@link #promote}).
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
	 * Writes a sample document for the global element, made by jlibs' XSInstance with the
	 * settings. Without randomizeValues, repeat counts are the configured minimums and values
	 * are fixed ones (first enumeration value, false, 0 or the allowed number nearest to it,
	 * element or attribute name with a counter), so the same schema gives the same document.
	 * XSInstance still picks at random where no setting reaches: the branch of a choice, the
	 * order of an all group, the member of a substitution group, and the count of an element
	 * whose minOccurs..maxOccurs range lies outside the configured minimum.
	 *
	 * @param xsModel the schema
	 * @param rootElement global element to write
	 * @param doc where the document goes
	 */
	public void generate(XSModel xsModel, QName rootElement, XMLDocument doc) {
		XSInstance instance = new XSInstance();
		instance.showContentModel = configuration.showContentModel;
		instance.generateFixedAttributes = configuration.generateFixedAttributes;
		instance.generateOptionalAttributes = configuration.generateOptionalAttributes;
		instance.generateOptionalElements = configuration.generateOptionalElements;
		instance.minimumElementsGenerated = configuration.minimumElementsGenerated;
		instance.minimumListItemsGenerated = configuration.minimumListItemsGenerated;
		if (configuration.randomizeValues) {
			instance.maximumElementsGenerated = configuration.maximumElementsGenerated;
			instance.maximumListItemsGenerated = configuration.maximumListItemsGenerated;
		} else {
			instance.maximumElementsGenerated = configuration.minimumElementsGenerated;
			instance.maximumListItemsGenerated = configuration.minimumListItemsGenerated;
			instance.sampleValueGenerator = new SampleValues(xsModel, configuration.minimumListItemsGenerated);
		}
		instance.generate(xsModel, rootElement, doc);
	}

	/**
	 * Writes the old document again for the schema. Walking the schema from the global element
	 * named like the old root, it keeps each old element, attribute and value the schema still
	 * declares at that place (in the schema's order; a value only if still valid for its type),
	 * drops the rest, and adds what the schema requires and the old document lacks: required
	 * elements up to their minimum count, required attributes, fixed attributes when
	 * generateFixedAttributes is set, with fixed, default or sample values as in
	 * {@link #generate} without randomizeValues. xmlns and xsi attributes are not carried over.
	 *
	 * @param xsModel the new schema
	 * @param old the document to promote
	 * @param doc where the promoted document goes
	 * @throws IllegalArgumentException if the schema has no global element for the old root
	 */
	public void promote(XSModel xsModel, Document old, XMLDocument doc) {
		Element root = old.getDocumentElement();
		XSElementDeclaration declaration = xsModel.getElementDeclaration(localName(root), namespace(root));
		if (declaration == null) {
			throw new IllegalArgumentException("Schema declares no element " + root.getNodeName());
		}
		try {
			doc.startDocument();
			XSNamespaceItemList namespaces = xsModel.getNamespaceItems();
			for (int i = 0; i < namespaces.getLength(); i++) {
				String ns = namespaces.item(i).getSchemaNamespace();
				if (ns != null && !ns.isEmpty() && !ns.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)) {
					doc.declarePrefix(ns);
				}
			}
			new Promotion(xsModel, doc).element(declaration, root);
			doc.endDocument();
		} catch (SAXException e) {
			throw new IllegalStateException("Could not write promoted document: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes one document: old content the schema still declares, plus what it requires.
	 */
	private class Promotion {

		private final XSModel xsModel;

		private final XMLDocument doc;

		private final SampleValues values;

		Promotion(XSModel xsModel, XMLDocument doc) {
			this.xsModel = xsModel;
			this.doc = doc;
			this.values = new SampleValues(xsModel, configuration.minimumListItemsGenerated);
		}

		/**
		 * @param declaration declaration of the element
		 * @param old the old element, or null to generate it
		 */
		void element(XSElementDeclaration declaration, Element old) throws SAXException {
			doc.startElement(declaration.getNamespace(), declaration.getName());
			XSTypeDefinition type = declaration.getTypeDefinition();
			if (type instanceof XSComplexTypeDefinition) {
				XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) type;
				attributes(complexType, old);
				switch (complexType.getContentType()) {
				case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
					text(declaration, complexType.getSimpleType(), old);
					break;
				case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
				case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
					if (complexType.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_MIXED && old != null) {
						String text = directText(old).trim();
						if (!text.isEmpty()) {
							doc.addText(text);
						}
					}
					new Content(complexType.getParticle(), old).particle(complexType.getParticle());
					break;
				default:
					break;
				}
			} else {
				text(declaration, (XSSimpleTypeDefinition) type, old);
			}
			doc.endElement();
		}

		private void text(XSElementDeclaration declaration, XSSimpleTypeDefinition type, Element old) throws SAXException {
			String value;
			if (declaration.getConstraintType() == XSConstants.VC_FIXED) {
				value = constraint(declaration.getValueConstraintValue());
			} else if (old != null && valid(type, old.getTextContent())) {
				value = old.getTextContent();
			} else if (declaration.getConstraintType() == XSConstants.VC_DEFAULT) {
				value = constraint(declaration.getValueConstraintValue());
			} else {
				value = values.value(type, declaration.getName());
			}
			doc.addText(value);
		}

		private void attributes(XSComplexTypeDefinition type, Element old) throws SAXException {
			Set<Attr> kept = new HashSet<Attr>();
			XSObjectList uses = type.getAttributeUses();
			for (int i = 0; i < uses.getLength(); i++) {
				XSAttributeUse use = (XSAttributeUse) uses.item(i);
				XSAttributeDeclaration declaration = use.getAttrDeclaration();
				String fixed = constraint(use, declaration, XSConstants.VC_FIXED);
				String defaultValue = constraint(use, declaration, XSConstants.VC_DEFAULT);
				Attr oldAttr = old == null ? null : findAttribute(old, declaration.getNamespace(), declaration.getName());
				String value;
				if (fixed != null && (oldAttr != null || use.getRequired() || configuration.generateFixedAttributes)) {
					value = fixed;
				} else if (oldAttr != null && valid(declaration.getTypeDefinition(), oldAttr.getValue())) {
					value = oldAttr.getValue();
				} else if (oldAttr != null || use.getRequired()) {
					value = defaultValue != null ? defaultValue : values.value(declaration.getTypeDefinition(), declaration.getName());
				} else {
					continue;
				}
				if (oldAttr != null) {
					kept.add(oldAttr);
				}
				doc.addAttribute(declaration.getNamespace(), declaration.getName(), value);
			}
			XSWildcard wildcard = type.getAttributeWildcard();
			if (wildcard != null && old != null) {
				NamedNodeMap attributes = old.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr attr = (Attr) attributes.item(i);
					if (!kept.contains(attr) && !isDeclaration(attr) && allows(wildcard, namespace(attr))) {
						doc.addAttribute(namespace(attr), localName(attr), attr.getValue());
					}
				}
			}
		}

		private Attr findAttribute(Element old, String ns, String name) {
			NamedNodeMap attributes = old.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attr = (Attr) attributes.item(i);
				if (!isDeclaration(attr) && localName(attr).equals(name) && Objects.equals(namespace(attr), ns)) {
					return attr;
				}
			}
			return null;
		}

		/**
		 * Writes an old element under a wildcard: by its global declaration if the schema has one,
		 * otherwise as it is.
		 */
		private void copy(Element old) throws SAXException {
			XSElementDeclaration declaration = xsModel.getElementDeclaration(localName(old), namespace(old));
			if (declaration != null) {
				element(declaration, old);
				return;
			}
			doc.startElement(namespace(old), localName(old));
			NamedNodeMap attributes = old.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attr = (Attr) attributes.item(i);
				if (!isDeclaration(attr)) {
					doc.addAttribute(namespace(attr), localName(attr), attr.getValue());
				}
			}
			for (Node n = old.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					copy((Element) n);
				} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
					doc.addText(n.getNodeValue());
				}
			}
			doc.endElement();
		}

		/**
		 * The content of one element: its old child elements not yet written, matched against
		 * the particles of its content model.
		 */
		private class Content {

			private final List<Element> pending = new ArrayList<Element>();

			/** Element names ({ns}name) the content model declares; wildcards leave these alone. */
			private final Set<String> declared = new HashSet<String>();

			Content(XSParticle particle, Element old) {
				if (old != null) {
					for (Node n = old.getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							pending.add((Element) n);
						}
					}
				}
				if (particle != null) {
					collectDeclared(particle.getTerm());
				}
			}

			private void collectDeclared(XSTerm term) {
				if (term instanceof XSElementDeclaration) {
					XSElementDeclaration declaration = (XSElementDeclaration) term;
					declared.add(key(declaration.getNamespace(), declaration.getName()));
					XSObjectList members = xsModel.getSubstitutionGroup(declaration);
					for (int i = 0; members != null && i < members.getLength(); i++) {
						collectDeclared((XSElementDeclaration) members.item(i));
					}
				} else if (term instanceof XSModelGroup) {
					XSObjectList particles = ((XSModelGroup) term).getParticles();
					for (int i = 0; i < particles.getLength(); i++) {
						collectDeclared(((XSParticle) particles.item(i)).getTerm());
					}
				}
			}

			void particle(XSParticle particle) throws SAXException {
				if (particle == null) {
					return;
				}
				int max = particle.getMaxOccursUnbounded() ? Integer.MAX_VALUE : particle.getMaxOccurs();
				int min = particle.getMinOccurs();
				XSTerm term = particle.getTerm();
				if (term instanceof XSElementDeclaration) {
					XSElementDeclaration declaration = (XSElementDeclaration) term;
					int count = 0;
					for (Iterator<Element> it = pending.iterator(); it.hasNext() && count < max;) {
						Element old = it.next();
						XSElementDeclaration match = match(declaration, old);
						if (match != null) {
							it.remove();
							element(match, old);
							count++;
						}
					}
					for (; count < min; count++) {
						element(concrete(declaration), null);
					}
				} else if (term instanceof XSModelGroup) {
					for (int count = 0; count < max; count++) {
						int before = pending.size();
						if (count >= min && !declaresPending(term)) {
							break;
						}
						group((XSModelGroup) term);
						if (count >= min && pending.size() == before) {
							break;
						}
					}
				} else if (term instanceof XSWildcard) {
					int count = 0;
					for (Iterator<Element> it = pending.iterator(); it.hasNext() && count < max;) {
						Element old = it.next();
						if (takes((XSWildcard) term, old)) {
							it.remove();
							copy(old);
							count++;
						}
					}
				}
			}

			private void group(XSModelGroup group) throws SAXException {
				XSObjectList particles = group.getParticles();
				if (group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE) {
					// The first branch that keeps old content, else the first branch.
					XSParticle chosen = particles.getLength() > 0 ? (XSParticle) particles.item(0) : null;
					for (int i = 0; i < particles.getLength(); i++) {
						if (declaresPending(((XSParticle) particles.item(i)).getTerm())) {
							chosen = (XSParticle) particles.item(i);
							break;
						}
					}
					particle(chosen);
				} else {
					for (int i = 0; i < particles.getLength(); i++) {
						particle((XSParticle) particles.item(i));
					}
				}
			}

			private boolean declaresPending(XSTerm term) {
				for (Element old : pending) {
					if (declares(term, old)) {
						return true;
					}
				}
				return false;
			}

			private boolean declares(XSTerm term, Element old) {
				if (term instanceof XSElementDeclaration) {
					return match((XSElementDeclaration) term, old) != null;
				} else if (term instanceof XSWildcard) {
					return takes((XSWildcard) term, old);
				}
				XSObjectList particles = ((XSModelGroup) term).getParticles();
				for (int i = 0; i < particles.getLength(); i++) {
					XSParticle particle = (XSParticle) particles.item(i);
					if (particle.getMaxOccurs() != 0 || particle.getMaxOccursUnbounded()) {
						if (declares(particle.getTerm(), old)) {
							return true;
						}
					}
				}
				return false;
			}

			private boolean takes(XSWildcard wildcard, Element old) {
				return !declared.contains(key(namespace(old), localName(old))) && allows(wildcard, namespace(old));
			}
		}

		/**
		 * @return the declaration, or the member of its substitution group, that the old
		 *         element matches, or null
		 */
		private XSElementDeclaration match(XSElementDeclaration declaration, Element old) {
			if (!declaration.getAbstract() && declaration.getName().equals(localName(old))
					&& Objects.equals(declaration.getNamespace(), namespace(old))) {
				return declaration;
			}
			XSObjectList members = xsModel.getSubstitutionGroup(declaration);
			for (int i = 0; members != null && i < members.getLength(); i++) {
				XSElementDeclaration member = (XSElementDeclaration) members.item(i);
				if (!member.getAbstract() && member.getName().equals(localName(old))
						&& Objects.equals(member.getNamespace(), namespace(old))) {
					return member;
				}
			}
			return null;
		}

		/**
		 * @return the declaration, or for an abstract one the first concrete member of its
		 *         substitution group
		 */
		private XSElementDeclaration concrete(XSElementDeclaration declaration) {
			if (declaration.getAbstract()) {
				XSObjectList members = xsModel.getSubstitutionGroup(declaration);
				for (int i = 0; members != null && i < members.getLength(); i++) {
					if (!((XSElementDeclaration) members.item(i)).getAbstract()) {
						return (XSElementDeclaration) members.item(i);
					}
				}
			}
			return declaration;
		}
	}

	/**
	 * Fixed sample values: the first enumeration value, false, 0 or else the allowed number
	 * nearest to it, fixed dates and times, and for text the element or attribute
	 * name followed by a counter, fitted to the length facets.
	 */
	static class SampleValues implements XSInstance.SampleValueGenerator {

		private final XSModel xsModel;

		private final int listItems;

		private final Map<String, Integer> counters = new HashMap<String, Integer>();

		SampleValues(XSModel xsModel, int listItems) {
			this.xsModel = xsModel;
			this.listItems = Math.max(1, listItems);
		}

		@Override
		public String generateSampleValue(XSElementDeclaration element, XSSimpleTypeDefinition simpleType, Path path) {
			return value(simpleType, element.getName());
		}

		@Override
		public String generateSampleValue(XSAttributeDeclaration attribute, XSSimpleTypeDefinition simpleType, Path path) {
			return value(simpleType, attribute.getName());
		}

		@Override
		public XSTypeDefinition selectSubType(XSElementDeclaration element) {
			if (element.getTypeDefinition() instanceof XSComplexTypeDefinition) {
				List<XSComplexTypeDefinition> subTypes = XSUtil.getSubTypes(xsModel,
						(XSComplexTypeDefinition) element.getTypeDefinition());
				return subTypes.isEmpty() ? null : subTypes.get(0);
			}
			return null;
		}

		String value(XSSimpleTypeDefinition type, String name) {
			StringList enumeration = type.getLexicalEnumeration();
			if (enumeration != null && enumeration.getLength() > 0) {
				return enumeration.item(0);
			}
			if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST && type.getItemType() != null) {
				StringBuilder list = new StringBuilder();
				for (int i = 0; i < listItems; i++) {
					list.append(i > 0 ? " " : "").append(value(type.getItemType(), name));
				}
				return list.toString();
			}
			if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_UNION && type.getMemberTypes().getLength() > 0) {
				return value((XSSimpleTypeDefinition) type.getMemberTypes().item(0), name);
			}
			switch (type.getBuiltInKind()) {
			case XSConstants.BOOLEAN_DT:
				return "false";
			case XSConstants.DECIMAL_DT:
			case XSConstants.FLOAT_DT:
			case XSConstants.DOUBLE_DT:
			case XSConstants.INTEGER_DT:
			case XSConstants.NONPOSITIVEINTEGER_DT:
			case XSConstants.NEGATIVEINTEGER_DT:
			case XSConstants.LONG_DT:
			case XSConstants.INT_DT:
			case XSConstants.SHORT_DT:
			case XSConstants.BYTE_DT:
			case XSConstants.NONNEGATIVEINTEGER_DT:
			case XSConstants.UNSIGNEDLONG_DT:
			case XSConstants.UNSIGNEDINT_DT:
			case XSConstants.UNSIGNEDSHORT_DT:
			case XSConstants.UNSIGNEDBYTE_DT:
			case XSConstants.POSITIVEINTEGER_DT:
				return number(type);
			case XSConstants.DATE_DT:
				return "2000-01-01";
			case XSConstants.TIME_DT:
				return "00:00:00";
			case XSConstants.DATETIME_DT:
				return "2000-01-01T00:00:00";
			case XSConstants.DURATION_DT:
				return "P0D";
			case XSConstants.GYEAR_DT:
				return "2000";
			case XSConstants.GYEARMONTH_DT:
				return "2000-01";
			case XSConstants.GMONTH_DT:
				return "--01";
			case XSConstants.GMONTHDAY_DT:
				return "--01-01";
			case XSConstants.GDAY_DT:
				return "---01";
			case XSConstants.LANGUAGE_DT:
				return "en";
			case XSConstants.HEXBINARY_DT:
				return "00".repeat(length(type, 1));
			case XSConstants.BASE64BINARY_DT:
				return "";
			default:
				Integer count = counters.merge(name, 1, Integer::sum);
				return fit(name + count, type);
			}
		}

		private static String number(XSSimpleTypeDefinition type) {
			try {
				BigDecimal minInclusive = facet(type, XSSimpleTypeDefinition.FACET_MININCLUSIVE);
				BigDecimal minExclusive = facet(type, XSSimpleTypeDefinition.FACET_MINEXCLUSIVE);
				BigDecimal maxInclusive = facet(type, XSSimpleTypeDefinition.FACET_MAXINCLUSIVE);
				BigDecimal maxExclusive = facet(type, XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE);
				BigDecimal lower = minInclusive != null ? minInclusive : minExclusive;
				BigDecimal upper = maxInclusive != null ? maxInclusive : maxExclusive;
				BigDecimal value = BigDecimal.ZERO;
				if (minInclusive != null && value.compareTo(minInclusive) < 0) {
					value = minInclusive;
				} else if (minExclusive != null && value.compareTo(minExclusive) <= 0) {
					value = minExclusive.add(BigDecimal.ONE);
				} else if (maxInclusive != null && value.compareTo(maxInclusive) > 0) {
					value = maxInclusive;
				} else if (maxExclusive != null && value.compareTo(maxExclusive) >= 0) {
					value = maxExclusive.subtract(BigDecimal.ONE);
				}
				// A range narrower than 1 (only for decimals) gives its middle.
				if (lower != null && upper != null && (value.compareTo(lower) < 0 || value.compareTo(upper) > 0
						|| minExclusive != null && value.compareTo(lower) == 0 || maxExclusive != null && value.compareTo(upper) == 0)) {
					value = lower.add(upper).divide(BigDecimal.valueOf(2));
				}
				return value.toPlainString();
			} catch (NumberFormatException e) {
				// INF or NaN bounds: 0 is taken
				return "0";
			}
		}

		private static BigDecimal facet(XSSimpleTypeDefinition type, short facet) {
			String value = type.getLexicalFacetValue(facet);
			return value == null ? null : new BigDecimal(value);
		}

		private static int length(XSSimpleTypeDefinition type, int otherwise) {
			String length = type.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_LENGTH);
			if (length == null) {
				length = type.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MINLENGTH);
			}
			return length != null ? Integer.parseInt(length) : otherwise;
		}

		private static String fit(String value, XSSimpleTypeDefinition type) {
			String max = type.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_LENGTH);
			if (max == null) {
				max = type.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MAXLENGTH);
			}
			StringBuilder fitted = new StringBuilder(value);
			while (fitted.length() < length(type, 0)) {
				fitted.append('x');
			}
			if (max != null && fitted.length() > Integer.parseInt(max)) {
				fitted.setLength(Integer.parseInt(max));
			}
			return fitted.toString();
		}
	}

	private static boolean valid(XSSimpleTypeDefinition type, String value) {
		if (!(type instanceof XSSimpleType)) {
			return true;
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

	private static String constraint(XSValue value) {
		return value == null ? null : value.getNormalizedValue();
	}

	/**
	 * @return the value the attribute use, or else its declaration, gives with that constraint
	 *         type, or null
	 */
	private static String constraint(XSAttributeUse use, XSAttributeDeclaration declaration, short constraintType) {
		if (use.getConstraintType() == constraintType) {
			return constraint(use.getValueConstraintValue());
		}
		if (use.getConstraintType() == XSConstants.VC_NONE && declaration.getConstraintType() == constraintType) {
			return constraint(declaration.getValueConstraintValue());
		}
		return null;
	}

	private static boolean allows(XSWildcard wildcard, String ns) {
		StringList list = wildcard.getNsConstraintList();
		switch (wildcard.getConstraintType()) {
		case XSWildcard.NSCONSTRAINT_ANY:
			return true;
		case XSWildcard.NSCONSTRAINT_NOT:
			return ns != null && !list.contains(ns);
		default:
			return list.contains(ns);
		}
	}

	private static String directText(Element element) {
		StringBuilder text = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		return text.toString();
	}

	private static String key(String ns, String name) {
		return "{" + (ns == null ? "" : ns) + "}" + name;
	}

	/** @return true for xmlns declarations and xsi attributes, which are not carried over */
	private static boolean isDeclaration(Attr attr) {
		String name = attr.getNodeName();
		return name.equals("xmlns") || name.startsWith("xmlns:")
				|| XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(namespace(attr));
	}

	/** Local name of a node, also for documents parsed without namespaces. */
	private static String localName(Node node) {
		if (node.getLocalName() != null) {
			return node.getLocalName();
		}
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * Namespace of a node, also for documents parsed without namespaces, where it is looked up
	 * from the xmlns attributes in scope; null for none.
	 */
	private static String namespace(Node node) {
		if (node.getLocalName() != null) {
			return node.getNamespaceURI();
		}
		String name = node.getNodeName();
		int colon = name.indexOf(':');
		if (node instanceof Attr && colon < 0) {
			return null;
		}
		String prefix = colon < 0 ? null : name.substring(0, colon);
		if ("xml".equals(prefix)) {
			return XMLConstants.XML_NS_URI;
		}
		String declaration = prefix == null ? "xmlns" : "xmlns:" + prefix;
		Node n = node instanceof Attr ? ((Attr) node).getOwnerElement() : node;
		for (; n instanceof Element; n = n.getParentNode()) {
			if (((Element) n).hasAttribute(declaration)) {
				String uri = ((Element) n).getAttribute(declaration);
				return uri.isEmpty() ? null : uri;
			}
		}
		return null;
	}
}
