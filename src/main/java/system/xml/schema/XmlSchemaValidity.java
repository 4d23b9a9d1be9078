/*
 * Three-state validity reported through schema info, with NotKnown for an undecided result.
 */
package system.xml.schema;

public enum XmlSchemaValidity {
	NotKnown, Valid, Invalid
}
