/*
 * An immutable constraining facet: its kind and its value as written, with no parsing done here.
 */
package system.xml.schema;

public class XmlSchemaFacet extends XmlSchemaObject {
	public enum Kind {
		ENUMERATION, PATTERN, LENGTH, MIN_LENGTH, MAX_LENGTH, MIN_INCLUSIVE, MAX_INCLUSIVE, MIN_EXCLUSIVE, MAX_EXCLUSIVE
	}

	private final Kind kind;
	private final String value;

	public XmlSchemaFacet(Kind kind, String value) {
		this.kind = kind;
		this.value = value;
	}

	public Kind getKind() {
		return kind;
	}

	public String getValue() {
		return value;
	}
}
