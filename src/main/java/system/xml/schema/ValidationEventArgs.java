/*
 * Carries one validation report to a ValidationEventHandler: the exception, its message and its
 * severity.
 */
package system.xml.schema;

public class ValidationEventArgs {
	private final XmlSchemaValidationException exception;
	private final String message;
	private final XmlSeverityType severity;

	public ValidationEventArgs(XmlSchemaValidationException ex, String message, XmlSeverityType severity) {
		this.exception = ex;
		this.message = message;
		this.severity = severity;
	}

	public XmlSchemaValidationException getException() {
		return exception;
	}

	public String getMessage() {
		return message;
	}

	public XmlSeverityType getSeverity() {
		return severity;
	}
}
