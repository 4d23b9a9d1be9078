/*
 * A mutable holder for the results of validation, filled through setters and read through getters.
 * Nothing here checks that the fields agree with one another.
 */
package system.xml.schema;

/** The schema information that the validator reports for an element or attribute. */
public class XmlSchemaInfo {
	/**
	 * Stays NotKnown until a validity is set.
	 */
	private XmlSchemaValidity validity = XmlSchemaValidity.NotKnown;
	/**
	 * False until it is set.
	 */
	private boolean nil;
	private XmlSchemaElement schemaElement;
	private XmlSchemaType schemaType;
	private XmlSchemaAttribute schemaAttribute;
	private boolean isDefault;
	private XmlSchemaSimpleType memberType;

	public XmlSchemaValidity getValidity() {
		return validity;
	}

	public void setValidity(XmlSchemaValidity validity) {
		this.validity = validity;
	}

	public boolean isNil() {
		return nil;
	}

	public void setNil(boolean nil) {
		this.nil = nil;
	}

	public XmlSchemaElement getSchemaElement() {
		return schemaElement;
	}

	public void setSchemaElement(XmlSchemaElement schemaElement) {
		this.schemaElement = schemaElement;
	}

	public XmlSchemaType getSchemaType() {
		return schemaType;
	}

	public void setSchemaType(XmlSchemaType schemaType) {
		this.schemaType = schemaType;
	}

	public XmlSchemaAttribute getSchemaAttribute() {
		return schemaAttribute;
	}

	public void setSchemaAttribute(XmlSchemaAttribute schemaAttribute) {
		this.schemaAttribute = schemaAttribute;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public XmlSchemaSimpleType getMemberType() {
		return memberType;
	}

	public void setMemberType(XmlSchemaSimpleType memberType) {
		this.memberType = memberType;
	}
}
