/*
 * Models a simple type that is either built in, holding its datatype directly, or defined by
 * restriction, list or union content. Compiling compiles the content and, for a restriction,
 * copies its resolved base type, which getDatatype follows upward until a built-in datatype
 * answers.
 */
package system.xml.schema;

import system.qizx.xdm.IQName;

public class XmlSchemaSimpleType extends XmlSchemaType {
	private XmlSchemaObject content;
	/** The datatype of a built-in type, which has no content. */
	XmlSchemaDatatype builtInDatatype;

	/** An XmlSchemaSimpleTypeRestriction, XmlSchemaSimpleTypeList or XmlSchemaSimpleTypeUnion. */
	public XmlSchemaObject getContent() {
		return content;
	}

	public void setContent(XmlSchemaObject content) {
		this.content = content;
	}

	static XmlSchemaSimpleType getAnySimpleType() {
		return getBuiltInSimpleType(IQName.get(XmlSchema.Namespace, "anySimpleType"));
	}

	/** A restriction has its base type's datatype; a list or union has string's, so its value is still checked. */
	public XmlSchemaDatatype getDatatype() {
		// For example, Percent restricting xs:int reaches the built-in int datatype in one step.
		if (builtInDatatype != null)
			return builtInDatatype;
		if (content instanceof XmlSchemaSimpleTypeRestriction && baseSchemaType instanceof XmlSchemaSimpleType)
			return ((XmlSchemaSimpleType) baseSchemaType).getDatatype();
		return XmlSchemaDatatype.fromName(IQName.get(XmlSchema.Namespace, "string"));
	}

	public static XmlSchemaDatatype getDefaultDatatype() {
		return getAnySimpleType().getDatatype();
	}

	@Override
	public XmlSchemaDerivationMethod getDerivedBy() {
		if (content instanceof XmlSchemaSimpleTypeList)
			return XmlSchemaDerivationMethod.List;
		return content instanceof XmlSchemaSimpleTypeUnion ? XmlSchemaDerivationMethod.Union : XmlSchemaDerivationMethod.Restriction;
	}

	public void validateTypeDerivationOk(Object baseType, ValidationEventHandler h, XmlSchema schema, boolean raiseError) {
		checkDerivedFrom(baseType);
	}

	@Override
	void compile(XmlSchemaSet set, XmlSchema schema) {
		// Built-in types have no content to compile; startCompile stops a type from compiling
		// twice when both a reference and the item pass reach it.
		if (content == null || !set.startCompile(this))
			return;
		content.compile(set, schema);
		if (content instanceof XmlSchemaSimpleTypeRestriction)
			baseSchemaType = ((XmlSchemaSimpleTypeRestriction) content).baseType;
	}
}
