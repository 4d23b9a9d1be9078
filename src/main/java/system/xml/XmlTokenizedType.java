/*
 * The tokenized kinds a datatype reports; getTokenizedType maps datatypes whose names start with
 * ID onto these constants by name.
 */
package system.xml;

public enum XmlTokenizedType {
	CDATA, ID, IDREF, IDREFS
}
