/*
 * An attribute declaration. The setters hold what the schema states, and compile fills in the
 * qualified name, the resolved simple type and the typed fixed value. getQName,
 * getAttributeSchemaType, getValidatedSchemaType and getValidatedFixedTypedValue return null until
 * compile has run.
 */
package system.xml.schema;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class XmlSchemaAttribute extends XmlSchemaObject {
	private String name;
	private QName schemaTypeName;
	private XmlSchemaSimpleType schemaType;
	/**
	 * Stays OPTIONAL unless it is set.
	 */
	private XmlSchemaUse use = XmlSchemaUse.OPTIONAL;
	private String defaultValue;
	private String fixedValue;

	/** Set by the schema set for a global attribute; a local one has no namespace. */
	QName qname;
	private XmlSchemaSimpleType attributeSchemaType;
	private Object validatedFixedTypedValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public QName getSchemaTypeName() {
		return schemaTypeName;
	}

	public void setSchemaTypeName(QName schemaTypeName) {
		this.schemaTypeName = schemaTypeName;
	}

	/** The anonymous simple type. */
	public XmlSchemaSimpleType getSchemaType() {
		return schemaType;
	}

	public void setSchemaType(XmlSchemaSimpleType schemaType) {
		this.schemaType = schemaType;
	}

	public XmlSchemaUse getUse() {
		return use;
	}

	public void setUse(XmlSchemaUse use) {
		this.use = use;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getFixedValue() {
		return fixedValue;
	}

	public void setFixedValue(String fixedValue) {
		this.fixedValue = fixedValue;
	}

	public QName getQName() {
		return qname;
	}

	/** The compiled type; anySimpleType when none is named. */
	public XmlSchemaSimpleType getAttributeSchemaType() {
		return attributeSchemaType;
	}

	public XmlSchemaSimpleType getValidatedSchemaType() {
		return attributeSchemaType;
	}

	public String getValidatedFixedValue() {
		return fixedValue;
	}

	/** The fixed value parsed by the type's datatype. */
	public Object getValidatedFixedTypedValue() {
		return validatedFixedTypedValue;
	}

	public XmlSchemaUse getValidatedUse() {
		return use;
	}

	@Override
	void compile(XmlSchemaSet set, XmlSchema schema) {
		// A qname that is already set is kept, so compiling twice keeps the first name.
		if (qname == null)
			qname = IQName.get("", name);
		// An anonymous type wins over a named one and is compiled here. A named type is cast to a
		// simple type, so a name that resolves to any other type throws ClassCastException.
		if (schemaType != null) {
			schemaType.compile(set, schema);
			attributeSchemaType = schemaType;
		} else
			attributeSchemaType = schemaTypeName != null ? (XmlSchemaSimpleType) set.resolveType(schemaTypeName)
					: XmlSchemaSimpleType.getAnySimpleType();
		// The fixed value is parsed once, here, so a value outside the type's lexical space throws
		// out of compile.
		if (fixedValue != null && attributeSchemaType != null)
			validatedFixedTypedValue = attributeSchemaType.getDatatype().parseValue(fixedValue, null, null);
	}
}
