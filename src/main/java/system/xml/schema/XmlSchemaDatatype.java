/*
 * Built-in simple datatypes, keyed by qualified names in the XSD namespace. Each instance is known
 * only by its local name, and normalize and parseValue switch on that name. Whitespace is first
 * collapsed for every datatype except string and anySimpleType. The value is then checked and
 * turned into a Java value such as BigDecimal, IQName, URI or XMLGregorianCalendar. Names with no
 * case of their own, such as string and token, return the normalized text.
 */
package system.xml.schema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.xml.XmlBoolean;
import system.xml.XmlNameTable;
import system.xml.XmlTokenizedType;

/** A built-in datatype: its whitespace rule, lexical check and typed value. */
public class XmlSchemaDatatype {
	/**
	 * A letter or underscore comes first, then letters, digits, '.', '_' or '-'. No colon is
	 * allowed.
	 */
	private static final String NCNAME = "[\\p{L}_][\\p{L}\\p{N}._\\-]*";
	private static final Map<QName, XmlSchemaDatatype> builtIns = new HashMap<QName, XmlSchemaDatatype>();
	static {
		// The registry is filled once, at class load, and fromName only reads it afterward.
		for (String name : new String[] { "anySimpleType", "string", "token", "NCName", "ID", "IDREF", "IDREFS", "QName", "anyURI",
				"boolean", "decimal", "integer", "int", "long", "double", "date", "dateTime" })
			builtIns.put(IQName.get(XmlSchema.Namespace, name), new XmlSchemaDatatype(name));
	}

	private final String name;

	private XmlSchemaDatatype(String name) {
		this.name = name;
	}

	/** The built-in datatype of that name, or null. */
	public static XmlSchemaDatatype fromName(QName name) {
		return builtIns.get(name);
	}

	public XmlTokenizedType getTokenizedType() {
		// ID, IDREF and IDREFS map to the constants of the same name; every other datatype is
		// CDATA.
		return name.startsWith("ID") ? XmlTokenizedType.valueOf(name) : XmlTokenizedType.CDATA;
	}

	/** string and anySimpleType preserve whitespace; the others collapse it. */
	public String normalize(String value) {
		// Example: for token, "  a \n b " becomes "a b".
		return name.equals("string") || name.equals("anySimpleType") ? value : value.replaceAll("[ \t\r\n]+", " ").trim();
	}

	/** Normalizes the value and returns its typed value; throws IllegalArgumentException when it is not in the lexical space. */
	public Object parseValue(String value, XmlNameTable nameTable, NamespaceContext context) {
		String s = normalize(value);
		switch (name) {
		case "NCName":
		case "ID":
		case "IDREF":
		case "IDREFS":
			// IDREFS accepts NCNames separated by single spaces, which normalize guarantees.
			// Example: "a  b" normalizes to "a b" and passes.
			if (!s.matches(name.equals("IDREFS") ? NCNAME + "( " + NCNAME + ")*" : NCNAME))
				throw new IllegalArgumentException("Invalid " + name + " value: " + value);
			return s;
		case "QName":
			// Prefixes resolve through the context, and unprefixed names take its default
			// namespace. A null context gives no namespace, and an undeclared prefix throws
			// IllegalArgumentException.
			return IQName.parse(s, context, true);
		case "anyURI":
			return URI.create(s);
		case "boolean":
			return XmlBoolean.valueOf(s);
		case "decimal":
			// Accepts digits with an optional sign and point: "1.", ".5" and "-3" pass, while
			// exponents do not.
			if (!s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)"))
				throw new IllegalArgumentException("Invalid decimal value: " + value);
			return new BigDecimal(s);
		case "integer":
			return new BigInteger(s);
		// Out-of-range values throw NumberFormatException, an IllegalArgumentException, just as
		// malformed ones do.
		case "int":
			return Integer.valueOf(s);
		case "long":
			return Long.valueOf(s);
		case "double":
			// XSD writes infinity as INF, while Double.valueOf expects Infinity. Example: "-INF"
			// becomes "-Infinity".
			return Double.valueOf(s.replace("INF", "Infinity"));
		case "date":
		case "dateTime":
			return parseCalendar(s);
		default:
			return s;
		}
	}

	private Object parseCalendar(String s) {
		try {
			XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(s);
			// The parsed calendar's own schema type must match, so a dateTime string is rejected
			// as a date, and a date string as a dateTime.
			if (!calendar.getXMLSchemaType().equals(name.equals("date") ? DatatypeConstants.DATE : DatatypeConstants.DATETIME))
				throw new IllegalArgumentException("Invalid " + name + " value: " + s);
			return calendar;
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
