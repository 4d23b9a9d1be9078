/*
 * Severity of a validation event; invalid elements report ERROR.
 */
package system.xml.schema;

public enum XmlSeverityType {
	ERROR, WARNING
}
