/*
 * A concrete XmlResolver that adds no members or behavior.
 */
package system.xml;

public class XmlUrlResolver extends XmlResolver {
}
