package system.xml.schema;

public abstract class XmlSchemaObject {
	/** Resolves names and fills the compiled values; schema is the one that declares this object. */
	void compile(XmlSchemaSet set, XmlSchema schema) {
	}
}
