/*
 * An element declaration or reference that also serves as a content-model particle. compile,
 * guarded by the set's startCompile, records the declaring schema and sets the element type. A
 * reference borrows the type of the referenced global. An anonymous type is compiled in place, a
 * named type is resolved, and no type at all means xs:anyType.
 */
package system.xml.schema;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class XmlSchemaElement extends XmlSchemaParticle {
	private String name;
	private QName refName;
	private QName schemaTypeName;
	private XmlSchemaType schemaType;
	private boolean nillable;
	private boolean isAbstract;
	/**
	 * An empty mask unless it is set.
	 */
	private XmlSchemaDerivationMethod block = XmlSchemaDerivationMethod.Empty;

	private XmlSchema schema;
	private XmlSchemaElement refElement;
	private XmlSchemaType elementSchemaType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public QName getRefName() {
		return refName;
	}

	public void setRefName(QName refName) {
		this.refName = refName;
	}

	public QName getSchemaTypeName() {
		return schemaTypeName;
	}

	public void setSchemaTypeName(QName schemaTypeName) {
		this.schemaTypeName = schemaTypeName;
	}

	/** The anonymous type. */
	public XmlSchemaType getSchemaType() {
		return schemaType;
	}

	public void setSchemaType(XmlSchemaType schemaType) {
		this.schemaType = schemaType;
	}

	public boolean isNillable() {
		return nillable;
	}

	public void setNillable(boolean nillable) {
		this.nillable = nillable;
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public void setAbstract(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	public XmlSchemaDerivationMethod getBlock() {
		return block;
	}

	public void setBlock(XmlSchemaDerivationMethod block) {
		this.block = block;
	}

	public boolean isRef() {
		return refName != null;
	}

	/** The ref name for a ref; else the name in the declaring schema's target namespace. */
	public QName getQName() {
		// For a non-ref, schema stays null until compile, so calling this earlier throws
		// NullPointerException.
		return isRef() ? refName : IQName.get(schema.getTargetNamespace(), name);
	}

	/** The schema that declares it; for a ref, the referenced element's. */
	public XmlSchema getSchema() {
		return refElement != null ? refElement.schema : schema;
	}

	public boolean isAbstractResolved() {
		// A ref takes its abstractness from the referenced global and ignores its own flag.
		return refElement != null ? refElement.isAbstract : isAbstract;
	}

	/** The compiled type; null when a named type does not resolve. */
	public XmlSchemaType getElementSchemaType() {
		return elementSchemaType;
	}

	@Override
	void compile(XmlSchemaSet set, XmlSchema schema) {
		if (!set.startCompile(this))
			return;
		// Set even for a ref, though getSchema then prefers the referenced element's schema.
		this.schema = schema;
		if (isRef()) {
			// The referenced global is compiled first so that its type is ready. When that yields
			// null, the element type stays null.
			refElement = set.compileGlobal(set.getElementByQName(refName), refName);
			elementSchemaType = refElement != null ? refElement.elementSchemaType : null;
		} else if (schemaType != null) {
			// An anonymous type takes precedence over schemaTypeName and is compiled with this
			// schema.
			schemaType.compile(set, schema);
			elementSchemaType = schemaType;
		} else
			elementSchemaType = schemaTypeName != null ? set.resolveType(schemaTypeName) : XmlSchemaComplexType.getAnyType();
	}
}
