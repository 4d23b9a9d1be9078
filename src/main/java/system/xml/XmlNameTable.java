/*
 * Declares no members; it serves as a parameter type for datatype parsing.
 */
package system.xml;

public class XmlNameTable {
}
