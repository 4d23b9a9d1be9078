package system.xml.schema;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/** Tracks ID values and IDREF references across a document. */
class XsdIDManager {
	private final Set<String> ids = new HashSet<String>();
	private final Set<String> references = new LinkedHashSet<String>();
	private boolean elementHasID;

	public void OnStartElement() {
		elementHasID = false;
	}

	/** Returns the error text for a duplicate ID value or a second ID on one element, else null. */
	public String AssessEachAttributeIdentityConstraint(XmlSchemaDatatype dt, Object value, String elementName) {
		if (value == null)
			return null;
		switch (dt.getTokenizedType()) {
		case ID:
			if (elementHasID)
				return "Element '" + elementName + "' has more than one ID attribute.";
			elementHasID = true;
			if (!ids.add(value.toString().trim()))
				return "Duplicate ID value '" + value + "' on element '" + elementName + "'.";
			break;
		case IDREF:
		case IDREFS:
			for (String reference : StringUtils.split(value.toString()))
				references.add(reference);
			break;
		default:
		}
		return null;
	}

	public boolean HasMissingIDReferences() {
		return !ids.containsAll(references);
	}

	/** The references to no ID, separated by spaces. */
	public String GetMissingIDString() {
		Set<String> missing = new LinkedHashSet<String>(references);
		missing.removeAll(ids);
		return StringUtils.join(missing, ' ');
	}
}
