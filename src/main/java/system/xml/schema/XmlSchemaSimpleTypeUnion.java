/*
 * Holds a union's member type names and, once compiled, one resolved member per name in the same
 * order, each a built-in datatype or a schema simple type.
 */
package system.xml.schema;

import system.qizx.api.QName;

public class XmlSchemaSimpleTypeUnion extends XmlSchemaObject {
	private QName[] memberTypes = new QName[0];
	private Object[] validatedMemberTypes = new Object[0];

	public QName[] getMemberTypes() {
		return memberTypes;
	}

	public void setMemberTypes(QName... memberTypes) {
		this.memberTypes = memberTypes;
	}

	/** Per member name, the XmlSchemaDatatype of a built-in or the schema's XmlSchemaSimpleType. */
	public Object[] getValidatedMemberTypes() {
		return validatedMemberTypes;
	}

	@Override
	void compile(XmlSchemaSet set, XmlSchema schema) {
		// Rebuilt on each compile, so its length matches the member names.
		validatedMemberTypes = new Object[memberTypes.length];
		for (int i = 0; i < memberTypes.length; i++)
			validatedMemberTypes[i] = set.resolveSimpleType(memberTypes[i]);
	}
}
