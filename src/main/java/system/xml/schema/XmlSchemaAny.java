/*
 * An element wildcard particle: which namespaces it admits, and how strictly the matched content
 * is processed. admits is the namespace test shared by content-model matching and by attribute
 * wildcards.
 */
package system.xml.schema;

import org.apache.commons.lang.StringUtils;

public class XmlSchemaAny extends XmlSchemaParticle {
	private static final XmlSchemaAny anyParticle = new XmlSchemaAny();
	static {
		anyParticle.setProcessContents(XmlSchemaContentProcessing.LAX);
		anyParticle.setMinOccurs(0);
		anyParticle.setMaxOccurs(Integer.MAX_VALUE);
	}

	private String namespace;
	/**
	 * Stays STRICT unless it is set.
	 */
	private XmlSchemaContentProcessing processContents = XmlSchemaContentProcessing.STRICT;

	/** Lax, any namespace, 0..unbounded. */
	public static XmlSchemaAny getAnyParticle() {
		return anyParticle;
	}

	/** null or "##any" for every namespace, else a space-separated list where "##local" is no namespace. */
	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public XmlSchemaContentProcessing getProcessContents() {
		return processContents;
	}

	public void setProcessContents(XmlSchemaContentProcessing processContents) {
		this.processContents = processContents;
	}

	/**
	 * Tests ns against the wildcard's whitespace-separated namespace list. Example: "##local
	 * urn:a" admits "" and "urn:a", but not "urn:b".
	 */
	static boolean admits(String namespaces, String ns) {
		if (namespaces == null || namespaces.equals("##any"))
			return true;
		for (String allowed : StringUtils.split(namespaces))
			if (allowed.equals("##local") ? ns.isEmpty() : allowed.equals(ns))
				return true;
		return false;
	}
}
