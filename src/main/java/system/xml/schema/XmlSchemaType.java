/*
 * Base for schema types: it holds the name, the final setting, the qualified name and the compiled
 * base type. It also keeps a shared cache of built-in simple types and a derivation check that
 * walks the base chain.
 */
package system.xml.schema;

import java.util.HashMap;
import java.util.Map;

import system.qizx.api.QName;

public abstract class XmlSchemaType extends XmlSchemaObject {
	/**
	 * Static, so built-in types are shared by every schema set; only the synchronized
	 * getBuiltInSimpleType touches it.
	 */
	private static final Map<QName, XmlSchemaSimpleType> builtInTypes = new HashMap<QName, XmlSchemaSimpleType>();

	private String name;
	private XmlSchemaDerivationMethod finalDerivation;
	/** Set by the schema set for a named type. */
	QName qname;
	XmlSchemaType baseSchemaType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public XmlSchemaDerivationMethod getFinal() {
		return finalDerivation;
	}

	public void setFinal(XmlSchemaDerivationMethod finalDerivation) {
		this.finalDerivation = finalDerivation;
	}

	public QName getQName() {
		return qname;
	}

	public XmlSchemaType getBaseXmlSchemaType() {
		return baseSchemaType;
	}

	public abstract XmlSchemaDerivationMethod getDerivedBy();

	public XmlSchemaDerivationMethod getFinalResolved() {
		// An unset final reads as Empty rather than null.
		return finalDerivation != null ? finalDerivation : XmlSchemaDerivationMethod.Empty;
	}

	/** One cached instance per built-in datatype name; null for other names. */
	public static synchronized XmlSchemaSimpleType getBuiltInSimpleType(QName name) {
		// Each built-in type is created on first request and cached, so later calls return the
		// same instance and identity checks such as checkDerivedFrom hold.
		XmlSchemaSimpleType type = builtInTypes.get(name);
		XmlSchemaDatatype datatype = XmlSchemaDatatype.fromName(name);
		if (type == null && datatype != null) {
			type = new XmlSchemaSimpleType();
			type.qname = name;
			type.builtInDatatype = datatype;
			builtInTypes.put(name, type);
		}
		return type;
	}

	/** Passes when baseType is this type, anyType, anySimpleType or on this type's base chain. */
	void checkDerivedFrom(Object baseType) {
		if (baseType == XmlSchemaComplexType.getAnyType() || baseType == XmlSchemaSimpleType.getAnySimpleType())
			return;
		for (XmlSchemaType type = this; type != null; type = type.baseSchemaType)
			if (type == baseType)
				return;
		throw new XmlSchemaValidationException("Type " + qname + " is not derived from " + baseType, null, null, this, null);
	}
}
