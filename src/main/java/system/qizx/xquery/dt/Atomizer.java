package system.qizx.xquery.dt;

import system.xml.schema.XmlSchemaAttribute;
import system.xml.schema.XmlSchemaDatatype;

public final class Atomizer {
	/** Parses the value with the datatype of the attribute's type; throws when it is not in its lexical space. */
	public static Atom toSingleAtom(XmlSchemaAttribute attr, String value) {
		XmlSchemaDatatype dt = attr.getAttributeSchemaType().getDatatype();
		dt.parseValue(value, null, null);
		return new Atom(dt.normalize(value));
	}

	public static final class Atom {
		private final String value;

		Atom(String value) {
			this.value = value;
		}

		public String getString() {
			return value;
		}
	}
}
