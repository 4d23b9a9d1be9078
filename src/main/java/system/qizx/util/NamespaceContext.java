/*
 * Lets callers pass a namespace context that may hold no resolver, as the QName case of datatype
 * parsing does when it hands this to IQName.parse.
 */
package system.qizx.util;

import system.xml.IXmlNamespaceResolver;

/** Wraps a resolver; with none, every lookup is null. */
public class NamespaceContext implements IXmlNamespaceResolver {
	private final IXmlNamespaceResolver resolver;

	/**
	 * Construction goes only through create, which accepts a null resolver.
	 */
	private NamespaceContext(IXmlNamespaceResolver resolver) {
		this.resolver = resolver;
	}

	public static NamespaceContext create(IXmlNamespaceResolver resolver) {
		return new NamespaceContext(resolver);
	}

	public String lookupNamespace(String prefix) {
		return resolver == null ? null : resolver.lookupNamespace(prefix);
	}
}
