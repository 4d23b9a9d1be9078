package system.xml.schema;

import system.qizx.xdm.IQName;

/**
 * A frame of the validation context: the content model of an open element, and the declaration and xsi type of the child
 * that is being validated in it.
 */
class ElementState {
	private final ValidationContext context;
	final ElementState parent;
	public ContentModelState contentModel;
	XmlSchemaContentProcessing processContents = XmlSchemaContentProcessing.STRICT;
	private XmlSchemaElement element;
	private Object xsiType;
	private boolean invalid;

	ElementState(ValidationContext context, ElementState parent) {
		this.context = context;
		this.parent = parent;
		if (parent != null) {
			element = parent.element;
			xsiType = parent.xsiType;
			processContents = parent.processContents;
		}
	}

	/** null clears element and xsi type; an element declaration replaces both; anything else is the xsi type. */
	void setDeclaration(Object declaration) {
		if (declaration == null || declaration instanceof XmlSchemaElement) {
			element = (XmlSchemaElement) declaration;
			xsiType = null;
		} else
			xsiType = declaration;
	}

	XmlSchemaElement getElement() {
		return element;
	}

	Object getXsiType() {
		return xsiType;
	}

	/** The xsi type, else the element's type. */
	Object getActualType() {
		if (xsiType != null)
			return xsiType;
		return element != null ? element.getElementSchemaType() : null;
	}

	XmlSchemaType getSchemaType() {
		Object type = getActualType();
		return type instanceof XmlSchemaType ? (XmlSchemaType) type : null;
	}

	/** Steps the content model; when nothing matches, marks the frame invalid and leaves the model where it was. */
	void evaluateStartElement(String localName, String ns) {
		XmlSchemaParticle[] matched = new XmlSchemaParticle[1];
		ContentModelState next = contentModel.derive(IQName.get(ns, localName), matched);
		invalid = next == null;
		if (next != null)
			contentModel = next;
		context.element = matched[0] instanceof XmlSchemaElement ? (XmlSchemaElement) matched[0] : null;
		processContents = matched[0] instanceof XmlSchemaAny ? ((XmlSchemaAny) matched[0]).getProcessContents()
				: XmlSchemaContentProcessing.STRICT;
	}

	boolean isInvalid() {
		return invalid;
	}

	boolean canEndElement() {
		return contentModel.isNullable();
	}

	void endElement() {
		contentModel = null;
	}
}
