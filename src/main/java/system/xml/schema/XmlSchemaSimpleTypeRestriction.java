/*
 * Holds a restriction's base type name and facets; compile resolves the base to a simple type, and
 * validateValueWithFacets checks values through that base type's datatype, so compile must run
 * first.
 */
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.xml.XmlNameTable;

public class XmlSchemaSimpleTypeRestriction extends XmlSchemaObject {
	private QName baseTypeName;
	private final List<XmlSchemaFacet> facets = new ArrayList<XmlSchemaFacet>();
	XmlSchemaSimpleType baseType;

	public QName getBaseTypeName() {
		return baseTypeName;
	}

	public void setBaseTypeName(QName baseTypeName) {
		this.baseTypeName = baseTypeName;
	}

	public List<XmlSchemaFacet> getFacets() {
		return facets;
	}

	/** Checks the value, normalized by the base datatype, against the facets; false also when it does not parse. */
	@SuppressWarnings("unchecked")
	public boolean validateValueWithFacets(String value, XmlNameTable nt, NamespaceContext ctx) {
		XmlSchemaDatatype dt = baseType.getDatatype();
		String normalized = dt.normalize(value);
		// Within enumeration and within pattern, one match among several suffices, and null means
		// that kind is absent; every other facet must hold.
		Boolean enumeration = null, pattern = null;
		boolean valid = true;
		try {
			Object typed = dt.parseValue(normalized, nt, ctx);
			// Length counts code points of the normalized value, so a surrogate pair counts once.
			int length = normalized.codePointCount(0, normalized.length());
			for (XmlSchemaFacet facet : facets) {
				String fv = facet.getValue();
				switch (facet.getKind()) {
				case ENUMERATION:
					enumeration = enumeration == Boolean.TRUE || SchemaUtil.areValuesEqual(baseType, typed, baseType, fv);
					break;
				case PATTERN:
					pattern = pattern == Boolean.TRUE || normalized.matches(fv);
					break;
				case LENGTH:
					valid &= length == Integer.parseInt(fv);
					break;
				case MIN_LENGTH:
					valid &= length >= Integer.parseInt(fv);
					break;
				case MAX_LENGTH:
					valid &= length <= Integer.parseInt(fv);
					break;
				default:
					// Bounds parse with the base datatype and compare in its order: a Percent
					// value of 101 against MAX_EXCLUSIVE 101 gives c == 0, so c < 0 fails.
					Object bound = dt.parseValue(fv, nt, ctx);
					int c = typed instanceof XMLGregorianCalendar ? ((XMLGregorianCalendar) typed).compare((XMLGregorianCalendar) bound)
							: ((Comparable<Object>) typed).compareTo(bound);
					XmlSchemaFacet.Kind kind = facet.getKind();
					valid &= kind == XmlSchemaFacet.Kind.MIN_INCLUSIVE ? c >= 0 : kind == XmlSchemaFacet.Kind.MAX_INCLUSIVE ? c <= 0
							: kind == XmlSchemaFacet.Kind.MIN_EXCLUSIVE ? c > 0 : c < 0;
				}
			}
		} catch (RuntimeException e) {
			return false;
		}
		return valid && enumeration != Boolean.FALSE && pattern != Boolean.FALSE;
	}

	@Override
	void compile(XmlSchemaSet set, XmlSchema schema) {
		baseType = (XmlSchemaSimpleType) set.resolveType(baseTypeName);
	}
}
