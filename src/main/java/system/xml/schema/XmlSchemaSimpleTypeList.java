/*
 * Holds a list's item type name and, once compiled, the resolved item type: a built-in datatype,
 * the set's simple type, or null when nothing matches.
 */
package system.xml.schema;

import system.qizx.api.QName;

public class XmlSchemaSimpleTypeList extends XmlSchemaObject {
	private QName itemTypeName;
	private Object validatedItemType;

	public QName getItemTypeName() {
		return itemTypeName;
	}

	public void setItemTypeName(QName itemTypeName) {
		this.itemTypeName = itemTypeName;
	}

	/** The XmlSchemaDatatype of a built-in item type, or the schema's XmlSchemaSimpleType. */
	public Object getValidatedItemType() {
		return validatedItemType;
	}

	@Override
	void compile(XmlSchemaSet set, XmlSchema schema) {
		validatedItemType = set.resolveSimpleType(itemTypeName);
	}
}
