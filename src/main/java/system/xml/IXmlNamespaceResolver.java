package system.xml;

public interface IXmlNamespaceResolver {
	/** Returns the namespace bound to prefix ("" is the default namespace), or null when it is not declared. */
	String lookupNamespace(String prefix);
}
