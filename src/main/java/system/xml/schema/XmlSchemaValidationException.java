/*
 * Unchecked error for schema and validation failures that keeps the message, the cause and the
 * source document URI.
 */
package system.xml.schema;

public class XmlSchemaValidationException extends RuntimeException {
	private final String sourceUri;

	public XmlSchemaValidationException(String message, Object sender, String sourceUri, XmlSchemaObject sourceObject,
			Exception innerException) {
		super(message, innerException);
		this.sourceUri = sourceUri;
	}

	public String getSourceUri() {
		return sourceUri;
	}
}
