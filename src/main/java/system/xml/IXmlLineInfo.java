/*
 * A marker interface with no members; implementing it adds no behavior.
 */
package system.xml;

public interface IXmlLineInfo {
}
