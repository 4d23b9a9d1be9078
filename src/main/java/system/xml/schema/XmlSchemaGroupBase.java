/*
 * A base for particles that hold an ordered item list. compile compiles each item in list order,
 * and ContentModelState reads the items in the same order.
 */
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

public abstract class XmlSchemaGroupBase extends XmlSchemaParticle {
	private final List<XmlSchemaObject> items = new ArrayList<XmlSchemaObject>();

	public List<XmlSchemaObject> getItems() {
		return items;
	}

	@Override
	void compile(XmlSchemaSet set, XmlSchema schema) {
		for (XmlSchemaObject item : items)
			item.compile(set, schema);
	}
}
