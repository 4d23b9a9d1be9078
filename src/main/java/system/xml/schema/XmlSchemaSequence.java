/*
 * Adds no members; the type alone marks a group as a sequence.
 */
package system.xml.schema;

public class XmlSchemaSequence extends XmlSchemaGroupBase {
}
