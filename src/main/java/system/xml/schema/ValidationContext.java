package system.xml.schema;

/** The stack of element frames that the validator walks. */
class ValidationContext {
	ElementState current = new ElementState(this, null);
	/** The declaration that the last content-model step matched, or null. */
	XmlSchemaElement element;

	ValidationContext(XmlSchemaSet schemas) {
	}

	/** Makes a frame for the element whose start tag just closed. */
	void push() {
		current = new ElementState(this, current);
	}

	void pop() {
		current = current.parent;
	}

	XmlSchemaContentProcessing getProcessContents() {
		return current.processContents;
	}

	ContentModelState createContentModel(XmlSchemaParticle particle) {
		return ContentModelState.of(particle);
	}
}
