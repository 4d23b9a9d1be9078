/*
 * Parses the XSD boolean lexical forms. valueOf checks the text with isValid before mapping it, so
 * text outside the four forms throws instead of quietly yielding false.
 */
package system.xml;

/** The XSD boolean: "true"/"1" and "false"/"0", whitespace trimmed. */
public final class XmlBoolean {
	public static boolean isValid(String value) {
		String s = value.trim();
		return s.equals("true") || s.equals("1") || s.equals("false") || s.equals("0");
	}

	public static Boolean valueOf(String value) {
		if (!isValid(value))
			throw new IllegalArgumentException("Invalid boolean value: " + value);
		String s = value.trim();
		return s.equals("true") || s.equals("1");
	}
}
