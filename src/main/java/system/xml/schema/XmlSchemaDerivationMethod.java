/*
 * The constructor is public, so two objects may hold the same value. Equality therefore goes by
 * intValue, as XmlSchemaComplexType.compile does. Each is... test checks one bit, so a combined
 * mask such as 12 is both a restriction and a list.
 */
package system.xml.schema;

/** Derivation methods as a bit mask, as used by block and final. */
public final class XmlSchemaDerivationMethod {
	public static final XmlSchemaDerivationMethod Empty = new XmlSchemaDerivationMethod(0);
	public static final XmlSchemaDerivationMethod Extension = new XmlSchemaDerivationMethod(2);
	public static final XmlSchemaDerivationMethod Restriction = new XmlSchemaDerivationMethod(4);
	public static final XmlSchemaDerivationMethod List = new XmlSchemaDerivationMethod(8);
	public static final XmlSchemaDerivationMethod Union = new XmlSchemaDerivationMethod(16);

	private final int value;

	public XmlSchemaDerivationMethod(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	public boolean isList() {
		return (value & List.value) != 0;
	}

	public boolean isUnion() {
		return (value & Union.value) != 0;
	}

	public boolean isRestriction() {
		return (value & Restriction.value) != 0;
	}
}
