/*
 * An immutable namespace and local-name pair, used as the lookup key for schema declarations and
 * built-in datatypes. equals and hashCode compare both parts. A null namespace is stored as "", so
 * it matches an empty one. parse turns a lexical prefix:local string into a name through a
 * namespace resolver.
 */
package system.qizx.xdm;

import system.qizx.api.QName;
import system.xml.IXmlNamespaceResolver;

/** An immutable qualified name; the namespace "" stands for no namespace. */
public final class IQName implements QName {
	private final String namespaceURI;
	private final String localPart;

	private IQName(String namespaceURI, String localPart) {
		// Turning null into "" keeps equals, hashCode and toString from ever meeting a null
		// namespace.
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
		this.localPart = localPart;
	}

	public static IQName get(String ns, String localName) {
		return new IQName(ns, localName);
	}

	/**
	 * Same as get, but the arguments come in the opposite order: local name first, then namespace.
	 */
	public static IQName create(String localName, String ns) {
		return new IQName(ns, localName);
	}

	/** Resolves prefix:local through the resolver; an unprefixed name takes the default namespace when useDefault. */
	public static IQName parse(String name, IXmlNamespaceResolver resolver, boolean useDefault) {
		int colon = name.indexOf(':');
		String prefix = colon < 0 ? "" : name.substring(0, colon);
		// Without a resolver, or for an unprefixed name when useDefault is false, the namespace is
		// "". Otherwise the prefix is looked up, and an unprefixed name looks up prefix "".
		String ns = resolver == null || (colon < 0 && !useDefault) ? "" : resolver.lookupNamespace(prefix);
		// Only a prefixed name fails on an undeclared binding. An unprefixed name whose default
		// namespace is undeclared goes on with null, which the constructor turns into no
		// namespace.
		if (ns == null && colon >= 0)
			throw new IllegalArgumentException("Undeclared namespace prefix: " + prefix);
		// When there is no colon, colon + 1 is 0, so the whole name becomes the local part.
		// Example: "a:b" gives local part "b", and "b" gives "b".
		return new IQName(ns, name.substring(colon + 1));
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalPart() {
		return localPart;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IQName && ((IQName) o).namespaceURI.equals(namespaceURI) && ((IQName) o).localPart.equals(localPart);
	}

	@Override
	public int hashCode() {
		return namespaceURI.hashCode() * 31 + localPart.hashCode();
	}

	@Override
	public String toString() {
		// Clark notation {ns}local, or the bare local part when there is no namespace.
		return namespaceURI.isEmpty() ? localPart : "{" + namespaceURI + "}" + localPart;
	}
}
