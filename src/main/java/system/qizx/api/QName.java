/*
 * Read-only view of a qualified name, split into a namespace URI and a local part.
 */
package system.qizx.api;

public interface QName {
	String getNamespaceURI();

	String getLocalPart();
}
