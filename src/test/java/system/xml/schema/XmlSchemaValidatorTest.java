/*
 * Drives XmlSchemaValidator through one shared, hand-built schema set and checks the messages its
 * event handler collects. Each test gets a fresh validator from the @Before method, then uses
 * start, leaf, end and the other helpers to push element, attribute, text and end events in
 * document order. expect compares the collected messages against fragments and clears them. Tests
 * that need other flags, another set or no event handler build their own validator, and any
 * validator must be initialized before its first event.
 */
package system.xml.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.xml.XmlNameTable;

public class XmlSchemaValidatorTest {
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Built once and shared by every test, so a test that needs another schema, as addSchema does,
	 * builds its own set.
	 */
	static final XmlSchemaSet set = buildSchemaSet();

	final List<String> errors = new ArrayList<String>();
	ValidationEventArgs lastEvent;
	Object lastSender;
	XmlSchemaValidator v;

	/**
	 * Names with the xs: prefix go to the XML Schema namespace and all others to the empty one, so
	 * type("Item") is {}Item.
	 */
	static QName type(String name) {
		return name.startsWith("xs:") ? IQName.get(XmlSchema.Namespace, name.substring(3)) : IQName.get("", name);
	}

	static XmlSchemaElement element(String name, String typeName, int min, int max) {
		XmlSchemaElement e = new XmlSchemaElement();
		e.setName(name);
		e.setSchemaTypeName(typeName == null ? null : type(typeName));
		e.setMinOccurs(min);
		e.setMaxOccurs(max);
		return e;
	}

	static XmlSchemaElement ref(String name, int min, int max) {
		XmlSchemaElement e = element(null, null, min, max);
		e.setRefName(type(name));
		return e;
	}

	static XmlSchemaAttribute attribute(String name, String typeName) {
		XmlSchemaAttribute a = new XmlSchemaAttribute();
		a.setName(name);
		a.setSchemaTypeName(type(typeName));
		return a;
	}

	static <T extends XmlSchemaGroupBase> T group(T group, int min, XmlSchemaParticle... items) {
		group.getItems().addAll(Arrays.asList(items));
		group.setMinOccurs(min);
		return group;
	}

	/**
	 * A null name gives an anonymous type for global, and a non-null base makes the type an
	 * extension of that base.
	 */
	static XmlSchemaComplexType complex(String name, String base, XmlSchemaParticle particle, XmlSchemaAttribute... attributes) {
		XmlSchemaComplexType t = new XmlSchemaComplexType();
		t.setName(name);
		t.setParticle(particle);
		t.getAttributes().addAll(Arrays.asList(attributes));
		if (base != null) {
			t.setBaseSchemaTypeName(type(base));
			t.setDerivedBy(XmlSchemaDerivationMethod.Extension);
		}
		return t;
	}

	static XmlSchemaSimpleType simple(String name, XmlSchemaObject content) {
		XmlSchemaSimpleType t = new XmlSchemaSimpleType();
		t.setName(name);
		t.setContent(content);
		return t;
	}

	/**
	 * All values share one facet kind; for example, Size with two ENUMERATION facets accepts only
	 * S or M.
	 */
	static XmlSchemaSimpleType restriction(String name, String base, XmlSchemaFacet.Kind kind, String... values) {
		XmlSchemaSimpleTypeRestriction r = new XmlSchemaSimpleTypeRestriction();
		r.setBaseTypeName(type(base));
		for (String value : values)
			r.getFacets().add(new XmlSchemaFacet(kind, value));
		return simple(name, r);
	}

	static XmlSchemaAny any(XmlSchemaContentProcessing processContents, int max) {
		XmlSchemaAny any = new XmlSchemaAny();
		any.setProcessContents(processContents);
		any.setMaxOccurs(max);
		return any;
	}

	static XmlSchemaElement global(String name, XmlSchemaType anonymous) {
		XmlSchemaElement e = element(name, null, 1, 1);
		e.setSchemaType(anonymous);
		return e;
	}

	/**
	 * Size, Code and Short restrict xs:string by enumeration, pattern and maximum length, and Item
	 * carries a name-qty sequence and eleven attributes that use these types. The set is returned
	 * without compile being called.
	 */
	static XmlSchemaSet buildSchemaSet() {
		XmlSchemaAttribute version = attribute("version", "xs:int");
		version.setFixedValue("1");
		XmlSchemaAttribute gone = attribute("gone", "xs:string");
		gone.setUse(XmlSchemaUse.PROHIBITED);
		// ints is a space-separated list of xs:int, and percentOrBool accepts a Percent value or
		// an xs:boolean.
		XmlSchemaSimpleTypeList ints = new XmlSchemaSimpleTypeList();
		ints.setItemTypeName(type("xs:int"));
		XmlSchemaSimpleTypeUnion percentOrBool = new XmlSchemaSimpleTypeUnion();
		percentOrBool.setMemberTypes(type("Percent"), type("xs:boolean"));
		// Percent allows 0 to 100, through MIN_INCLUSIVE 0 plus MAX_EXCLUSIVE 101.
		XmlSchemaSimpleType percent = restriction("Percent", "xs:int", XmlSchemaFacet.Kind.MIN_INCLUSIVE, "0");
		((XmlSchemaSimpleTypeRestriction) percent.getContent()).getFacets().add(new XmlSchemaFacet(XmlSchemaFacet.Kind.MAX_EXCLUSIVE, "101"));
		// AbstractItem extends Item with no content and is abstract, so xsi:type may not select
		// it.
		XmlSchemaComplexType abstractItem = complex("AbstractItem", "Item", null);
		abstractItem.setAbstract(true);
		XmlSchemaElement abstractElement = element("abstract", "Item", 1, 1);
		abstractElement.setAbstract(true);
		// sealed blocks extension, so an xsi:type of Special, which extends Item, is refused
		// there.
		XmlSchemaElement sealed = element("sealed", "Item", 1, 1);
		sealed.setBlock(XmlSchemaDerivationMethod.Extension);
		XmlSchemaElement note = element("note", "xs:string", 1, 1);
		note.setNillable(true);

		XmlSchema schema = new XmlSchema();
		// order takes one or two item references, then optionally a choice of one note or one qty;
		// lax allows any number of laxly processed elements, and skip allows one skipped element
		// followed by qty.
		schema.getItems().addAll(Arrays.asList(
				restriction("Size", "xs:string", XmlSchemaFacet.Kind.ENUMERATION, "S", "M"),
				restriction("Code", "xs:string", XmlSchemaFacet.Kind.PATTERN, "[A-Z]{3}"),
				restriction("Short", "xs:string", XmlSchemaFacet.Kind.MAX_LENGTH, "2"), percent,
				simple("Ints", ints), simple("PercentOrBool", percentOrBool),
				complex("Item", null, group(new XmlSchemaSequence(), 1, element("name", "xs:string", 1, 1), element("qty", "xs:int", 0, 1)),
						attribute("id", "xs:ID"), attribute("ref", "xs:IDREF"), attribute("count", "xs:int"), version, gone,
						attribute("size", "Size"), attribute("code", "Code"), attribute("short", "Short"), attribute("pct", "Percent"),
						attribute("ints", "Ints"), attribute("num", "PercentOrBool")),
				complex("Special", "Item", group(new XmlSchemaSequence(), 1, element("extra", "xs:string", 1, 1)), attribute("level", "xs:int")),
				abstractItem, abstractElement, sealed, note, element("item", "Item", 1, 1), element("qty", "xs:int", 1, 1),
				global("order", complex(null, null, group(new XmlSchemaSequence(), 1, ref("item", 1, 2),
						group(new XmlSchemaChoice(), 0, ref("note", 1, 1), ref("qty", 1, 1))))),
				global("lax", complex(null, null, group(new XmlSchemaSequence(), 1, any(XmlSchemaContentProcessing.LAX, Integer.MAX_VALUE)))),
				global("skip", complex(null, null, group(new XmlSchemaSequence(), 1, any(XmlSchemaContentProcessing.SKIP, 1), ref("qty", 1, 1))))));
		XmlSchemaSet set = new XmlSchemaSet();
		set.add(schema);
		return set;
	}

	@Before
	public void validator() {
		validator(set, 0);
	}

	void validator(XmlSchemaSet schemas, int flags) {
		errors.clear();
		// Each call makes a fresh name table and validator; the handler stores the sender and the
		// event and appends the message to errors.
		v = new XmlSchemaValidator(new XmlNameTable(), schemas, null, new XmlSchemaValidationFlags(flags));
		v.setEventHandler(this, (sender, e) -> {
			lastSender = sender;
			lastEvent = e;
			errors.add(e.getMessage());
		});
		v.Initialize();
	}

	/**
	 * Attributes come as name and value pairs in the empty namespace, and ValidateEndOfAttributes
	 * closes the attribute phase before any content.
	 */
	void start(String name, String... attributes) {
		v.ValidateElement(name, "", null);
		for (int i = 0; i < attributes.length; i += 2)
			v.ValidateAttribute(attributes[i], "", attributes[i + 1], null);
		v.ValidateEndOfAttributes(null);
	}

	void end() {
		v.ValidateEndElement(null);
	}

	void leaf(String name, String... attributes) {
		start(name, attributes);
		end();
	}

	void qty() {
		start("qty");
		v.ValidateText("1");
		end();
	}

	void item(String... attributes) {
		start("item", attributes);
		leaf("name");
		end();
	}

	/** Asserts that the errors since the last call contain these fragments, one each, in order. */
	void expect(String... fragments) {
		assertEquals(errors.toString(), fragments.length, errors.size());
		for (int i = 0; i < fragments.length; i++)
			assertTrue(errors.get(i), errors.get(i).contains(fragments[i]));
		errors.clear();
	}

	@Test
	public void elementStructure() {
		// A valid order: an item with name and qty, a second item with only name, then note from
		// the optional choice.
		start("order");
		start("item");
		leaf("name");
		qty();
		end();
		item();
		leaf("note");
		end();
		v.EndValidation();
		expect();

		validator();
		start("order");
		start("item");
		qty();
		end();
		// qty before name is refused, and ending item then reports name as still required.
		expect("Invalid start element: :qty", "still required content");
		item();
		item();
		// The third item exceeds item's maximum of two.
		expect("Invalid start element: :item");
		leaf("note");
		qty();
		end();
		// note already took the choice, so qty has no place left.
		expect("Invalid start element: :qty");
		leaf("name");
		leaf("abstract");
		// At top level name has no global declaration, and abstract is refused; its Item type
		// still requires name, so ending it reports required content.
		expect("Element declaration for name is missing", "Abstract element declaration", "still required content");
		start("order");
		// Ending validation with order still open throws rather than reporting.
		assertThrows(IllegalArgumentException.class, v::EndValidation);
	}

	@Test
	public void attributes() {
		item("count", "abc");
		// An unparsable xs:int yields two messages: the datatype error and the conversion error.
		expect("invalid against its data type", "Failed to convert attribute value");
		item("count", "42", "version", "1");
		item("version", "2");
		// version is fixed to 1, so 1 passes and 2 does not.
		expect("does not match with its fixed value");
		item("undeclared", "x");
		item("gone", "x");
		leaf("note", "count", "1");
		// An undeclared attribute, a prohibited one, and any attribute on note, whose type is
		// simple, each report once.
		expect("declaration was not found for undeclared", "gone is prohibited", "simple type cannot accept attributes");
		v.ValidateElement("item", "", null);
		// xmlns declarations and xml: attributes need no declaration, but a second count on one
		// element throws.
		v.ValidateAttribute("p", "http://www.w3.org/2000/xmlns/", "urn:p", null);
		v.ValidateAttribute("lang", "http://www.w3.org/XML/1998/namespace", "en", null);
		v.ValidateAttribute("count", "", "1", null);
		assertThrows(IllegalArgumentException.class, () -> v.ValidateAttribute("count", "", "1", null));
		expect();
	}

	@Test
	public void derivedSimpleTypes() {
		// All values are valid: the list accepts two spaces between items, and true matches the
		// union's boolean member.
		item("size", "M", "code", "ABC", "short", "ab", "pct", "100", "ints", "1  2", "num", "true");
		expect();
		// Each restriction fails its facet; 101 breaks Percent's exclusive bound and is no
		// boolean, so the union rejects it too, giving five messages.
		item("size", "XL", "code", "abc", "short", "abc", "pct", "101", "num", "101");
		expect("invalid against the facets", "invalid against the facets", "invalid against the facets", "invalid against the facets",
				"Union type value contains");
		item("ints", "1 x", "num", "maybe");
		expect("List type value contains", "Union type value contains");
	}

	@Test
	public void xsiNil() {
		XmlSchemaInfo info = new XmlSchemaInfo();
		// The extra arguments carry xsi:type and xsi:nil; note is nillable, so nil is accepted,
		// returned as TRUE and recorded in info.
		v.ValidateElement("note", "", info, null, "true", null, null);
		assertEquals(Boolean.TRUE, v.ValidateAttribute("nil", XSI, "true", null));
		assertTrue(info.isNil());
		v.ValidateEndOfAttributes(null);
		qty();
		end();
		v.ValidateElement("qty", "", null, null, "true", null, null);
		// Under a nil element any content is refused, and qty, not being nillable, rejects
		// xsi:nil.
		expect("current element context is nil", "Invalid start element", "is not nillable");
		validator();
		start("lax");
		// Under lax, an undeclared element with xsi:nil raises nothing.
		v.ValidateElement("undeclared", "", null, null, "true", null, null);
		v.ValidateEndOfAttributes(null);
		end();
		end();
		expect();
	}

	@Test
	public void xsiType() {
		// Each pair names an element and its xsi:type, then feeds name and extra, which fits only
		// Special.
		for (String[] use : new String[][] { { "item", "Special" }, { "item", "AbstractItem" }, { "item", "Unknown" }, { "sealed", "Special" } }) {
			v.ValidateElement(use[0], "", null, use[1], null, null, null);
			v.ValidateEndOfAttributes(null);
			leaf("name");
			leaf("extra");
			end();
		}
		// Special passes; AbstractItem and Unknown each report the type problem and then reject
		// extra under Item's content; sealed reports only the blocked derivation.
		expect("The instance type is abstract", "Invalid start element: :extra", "declaration for extra is missing", "instance type was not found",
				"Invalid start element: :extra", "declaration for extra is missing", "prohibited by the context element");
	}

	@Test
	public void idReferences() {
		// Flag 8 turns on identity constraints: with it the duplicate ID and the dangling
		// reference b are reported, and with 0 nothing is.
		for (int flags : new int[] { 8, 0 }) {
			validator(set, flags);
			item("id", "a");
			item("id", "a");
			item("ref", "b");
			v.EndValidation();
			if (flags != 0)
				expect("Duplicate ID value 'a'", "missing ID references: b");
			expect();
		}
	}

	@Test
	public void reporting() {
		XmlSchemaInfo info = new XmlSchemaInfo();
		v.ValidateElement("item", "", info);
		v.ValidateEndOfAttributes(info);
		// A start with no error reads Valid, and the misplaced qty then marks the info Invalid.
		assertEquals(XmlSchemaValidity.Valid, info.getValidity());
		v.ValidateElement("qty", "", info);
		assertEquals(XmlSchemaValidity.Invalid, info.getValidity());
		assertSame(this, lastSender);
		assertEquals(XmlSeverityType.ERROR, lastEvent.getSeverity());
		assertEquals("Invalid start element: :qty", lastEvent.getMessage());

		// Without an event handler the error surfaces as an exception that carries the source URI.
		v = new XmlSchemaValidator(new XmlNameTable(), set, null, XmlSchemaValidationFlags.None);
		v.setSourceUri(URI.create("file:order.xml"));
		v.Initialize();
		v.ValidateElement("unknown", "", null);
		XmlSchemaValidationException e = assertThrows(XmlSchemaValidationException.class, () -> v.ValidateEndOfAttributes(null));
		assertEquals("file:order.xml", e.getSourceUri());
	}

	@Test
	public void partialValidation() {
		// Item's compiled count attribute use, or null when Item is not a complex type.
		XmlSchemaAttribute count = set.getTypeByQName(type("Item")) instanceof XmlSchemaComplexType
				? ((XmlSchemaComplexType) set.getTypeByQName(type("Item"))).getAttributeUses().get(type("count")) : null;
		validator(set, 8);
		qty();
		// After a full element, Initialize(count) validates a lone attribute against that use and
		// returns its typed value 42.
		v.Initialize(count);
		assertEquals(42, v.ValidateAttribute("count", "", "42", null));
		expect();
		v = new XmlSchemaValidator(new XmlNameTable(), set, null, XmlSchemaValidationFlags.None);
		v.setEventHandler(null, (sender, e) -> errors.add(e.getMessage()));
		v.Initialize(count);
		v.ValidateAttribute("count", "", "abc", null);
		expect("invalid against its data type", "Failed to convert attribute value");
	}

	@Test
	public void wildcards() {
		// Under lax an undeclared element passes, but the declared item is still checked strictly,
		// so qty before name is refused.
		start("lax");
		leaf("undeclared");
		start("item");
		qty();
		end();
		end();
		expect("Invalid start element: :qty", "still required content");
		start("skip");
		start("item");
		// Inside skipped content, neither an unknown xsi:type nor an undeclared element is
		// reported.
		v.ValidateElement("bogus", "", null, "Unknown", "true", null, null);
		v.ValidateEndOfAttributes(null);
		end();
		end();
		expect();
	}

	@Test
	public void expectedItems() {
		v.ValidateElement("item", "", null);
		v.ValidateAttribute("count", "", "1", null);
		List<QName> names = new ArrayList<QName>();
		for (XmlSchemaAttribute a : v.GetExpectedAttributes())
			names.add(a.getQName());
		// Item declares eleven attributes; with count already given, the other ten remain
		// expected, version among them.
		assertEquals(10, names.size());
		assertTrue(names.contains(type("version")) && !names.contains(type("count")));
		ArrayList<XmlSchemaAttribute> defaults = new ArrayList<XmlSchemaAttribute>();
		v.GetUnspecifiedDefaultAttributes(defaults);
		// version alone has a fixed value and is unset, so it is the only unspecified default.
		assertEquals(type("version"), defaults.get(0).getQName());
		assertEquals(1, defaults.size());
		v.ValidateEndOfAttributes(null);
		assertEquals(type("name"), ((XmlSchemaElement) v.GetExpectedParticles()[0]).getQName());
		leaf("name");
		assertEquals(type("qty"), ((XmlSchemaElement) v.GetExpectedParticles()[0]).getQName());
	}

	@Test
	public void addSchema() {
		XmlSchema extra = new XmlSchema();
		extra.setTargetNamespace("urn:extra");
		extra.getItems().add(element("added", "xs:string", 1, 1));
		validator(new XmlSchemaSet(), 0);
		// After AddSchema, added in urn:extra is declared while other in the same namespace is
		// not.
		v.AddSchema(extra);
		for (String name : new String[] { "added", "other" }) {
			v.ValidateElement(name, "urn:extra", null);
			v.ValidateEndOfAttributes(null);
			end();
		}
		expect("Element declaration for {urn:extra}other is missing");
	}

	@Test
	public void callsOutOfOrder() {
		// A null local name, closing attributes with no open element, and any start after
		// EndValidation each throw.
		assertThrows(IllegalArgumentException.class, () -> v.ValidateElement(null, "", null));
		assertThrows(IllegalArgumentException.class, () -> v.ValidateEndOfAttributes(null));
		v.EndValidation();
		assertThrows(IllegalArgumentException.class, () -> v.ValidateElement("item", "", null));
	}

	@Test
	public void skippedElementEnds() {
		start("skip");
		start("item");
		// skip's wildcard takes item, so its content, bogus included, goes unchecked; the next
		// bogus stands where qty is required.
		leaf("bogus");
		end();
		leaf("bogus");
		end();
		expect("Invalid start element: :bogus", "declaration for bogus is missing", "still required content");
	}

	@Test
	public void skipToEndElement() {
		start("order");
		start("item");
		// SkipToEndElement closes item without reporting its missing name, so the following name
		// falls into order, where it does not fit.
		v.SkipToEndElement(null);
		leaf("name");
		end();
		v.EndValidation();
		expect("Invalid start element: :name", "declaration for name is missing");
	}

	@Test
	public void attributesUnderXsiType() {
		// Attributes are checked against Special, which adds level to Item's attributes.
		v.ValidateElement("item", "", null, "Special", null, null, null);
		v.ValidateAttribute("level", "", "notAnInt", null);
		v.ValidateAttribute("undeclared", "", "x", null);
		expect("invalid against its data type", "Failed to convert attribute value", "declaration was not found for undeclared");
	}

	@Test
	public void textContent() {
		start("qty");
		v.ValidateText("abc");
		end();
		// Text that does not parse as xs:int is reported, and ValidateEndElement returns the typed
		// value when it does parse.
		expect("Invalidly typed data");
		start("qty");
		v.ValidateText("42");
		assertEquals(42, v.ValidateEndElement(null));
		start("skip");
		// Under skip, the first qty matches the wildcard and its text is not checked; the second
		// fills the required qty.
		start("qty");
		v.ValidateText("abc");
		end();
		qty();
		end();
		expect();
	}

	@Test
	public void callBeforeInitialize() {
		v = new XmlSchemaValidator(new XmlNameTable(), set, null, XmlSchemaValidationFlags.None);
		assertEquals("Initialize() must be called before processing validation.",
				assertThrows(IllegalArgumentException.class, () -> v.ValidateElement("item", "", null)).getMessage());
	}
}
