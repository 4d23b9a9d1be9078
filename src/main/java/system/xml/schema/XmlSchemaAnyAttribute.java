/*
 * The attribute wildcard of a complex type. Its namespace list is tested with XmlSchemaAny.admits.
 * A STRICT setting stops SchemaUtil from returning the wildcard itself for an attribute that has
 * no global declaration.
 */
package system.xml.schema;

/** The attribute wildcard; namespace and processContents as in XmlSchemaAny. */
public class XmlSchemaAnyAttribute extends XmlSchemaObject {
	private String namespace;
	private XmlSchemaContentProcessing processContents = XmlSchemaContentProcessing.STRICT;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public XmlSchemaContentProcessing getProcessContents() {
		return processContents;
	}

	public void setProcessContents(XmlSchemaContentProcessing processContents) {
		this.processContents = processContents;
	}
}
