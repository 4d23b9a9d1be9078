package system.xml.schema;

import system.qizx.api.QName;

class SchemaUtil {
	/**
	 * The type's attribute use of that name; else, where the type's wildcard admits ns, the set's global attribute of that
	 * name, or the wildcard itself unless it is strict; else null.
	 */
	static XmlSchemaObject findAttributeDeclaration(String ns, XmlSchemaSet set, XmlSchemaComplexType ct, QName name) {
		XmlSchemaAttribute use = ct.getAttributeUses().get(name);
		if (use != null)
			return use;
		XmlSchemaAnyAttribute wildcard = ct.getAttributeWildcard();
		if (wildcard == null || !XmlSchemaAny.admits(wildcard.getNamespace(), ns))
			return null;
		XmlSchemaAttribute global = set.getGlobalAttribute(name);
		if (global != null)
			return global;
		return wildcard.getProcessContents() == XmlSchemaContentProcessing.STRICT ? null : wildcard;
	}

	static boolean isBuiltInDatatypeName(QName name) {
		return XmlSchemaDatatype.fromName(name) != null;
	}

	/** Equal in value space; a string value is parsed by its type's datatype first. False when one does not parse. */
	@SuppressWarnings("unchecked")
	static boolean areValuesEqual(XmlSchemaSimpleType t1, Object v1, XmlSchemaSimpleType t2, Object v2) {
		try {
			Object a = v1 instanceof String ? t1.getDatatype().parseValue((String) v1, null, null) : v1;
			Object b = v2 instanceof String ? t2.getDatatype().parseValue((String) v2, null, null) : v2;
			if (a instanceof Comparable && a.getClass() == b.getClass())
				return ((Comparable<Object>) a).compareTo(b) == 0;
			return a.equals(b);
		} catch (RuntimeException e) {
			return false;
		}
	}
}
