package system.xml.schema;

/** Validation options as a bit mask; combine bits with new XmlSchemaValidationFlags(a | b). */
public final class XmlSchemaValidationFlags {
	public static final XmlSchemaValidationFlags None = new XmlSchemaValidationFlags(0);
	public static final XmlSchemaValidationFlags ReportValidationWarnings = new XmlSchemaValidationFlags(4);
	public static final XmlSchemaValidationFlags ProcessIdentityConstraints = new XmlSchemaValidationFlags(8);

	private final int value;

	public XmlSchemaValidationFlags(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}
}
