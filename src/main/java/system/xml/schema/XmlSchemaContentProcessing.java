/*
 * How content matched by a wildcard is validated; ElementState and SchemaUtil fall back to STRICT.
 */
package system.xml.schema;

public enum XmlSchemaContentProcessing {
	SKIP, LAX, STRICT
}
