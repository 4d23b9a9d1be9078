/*
 * One schema document: its global items and its target namespace. getElementByName scans the items
 * in order. It qualifies each element's local name with the target namespace and returns the first
 * one equal to the requested name.
 */
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class XmlSchema extends XmlSchemaObject {
	/** The namespace of the built-in types. */
	public static final String Namespace = "http://www.w3.org/2001/XMLSchema";

	private final List<XmlSchemaObject> items = new ArrayList<XmlSchemaObject>();
	private String targetNamespace;

	/** The global elements, attributes and named types. */
	public List<XmlSchemaObject> getItems() {
		return items;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public XmlSchemaElement getElementByName(QName name) {
		// A null target namespace becomes "" inside IQName, so in that case only names with no
		// namespace match.
		for (XmlSchemaObject item : items)
			if (item instanceof XmlSchemaElement && IQName.get(targetNamespace, ((XmlSchemaElement) item).getName()).equals(name))
				return (XmlSchemaElement) item;
		return null;
	}
}
