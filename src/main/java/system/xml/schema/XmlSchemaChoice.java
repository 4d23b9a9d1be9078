/*
 * A group particle whose items are alternatives; ContentModelState turns it into a choice.
 */
package system.xml.schema;

public class XmlSchemaChoice extends XmlSchemaGroupBase {
}
