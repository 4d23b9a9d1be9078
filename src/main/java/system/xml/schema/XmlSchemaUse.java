/*
 * Use settings an attribute declaration can carry.
 */
package system.xml.schema;

public enum XmlSchemaUse {
	OPTIONAL, PROHIBITED
}
