package system.xml.schema;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xquery.dt.Atomizer;
import system.xml.IXmlLineInfo;
import system.xml.IXmlNamespaceResolver;
import system.xml.XmlBoolean;
import system.xml.XmlNameTable;
import system.xml.XmlResolver;
import system.xml.XmlTokenizedType;
import system.xml.XmlUrlResolver;

/**
 * Push-style validator driven as Initialize, then ValidateElement, its attributes,
 * ValidateEndOfAttributes, content, and ValidateEndElement per element, then EndValidation.
 * Transition enforces this order, and calls out of order throw IllegalArgumentException.
 */
public class XmlSchemaValidator {
	
	static final XmlSchemaAttribute[] emptyAttributes = new XmlSchemaAttribute[0];

	Object eventSender;
	IXmlLineInfo lineInfoProvider;
	IXmlNamespaceResolver nsResolver;
	URI sourceUri;
	XmlNameTable nameTable;
	XmlSchemaSet schemas;
	XmlResolver xmlResolver = new XmlUrlResolver();

	XmlSchemaObject partialValidationType;
	XmlSchemaValidationFlags validationFlags;

	boolean firstAttribute = true;

	Transition state = Transition.None;
	ValidationContext context;
	ArrayList<QName> attributeNames = new ArrayList<QName>();

	XmlSchemaAttribute[] defaultAttributes = emptyAttributes;
	ArrayList pendingAttributes = new ArrayList();
	XsdIDManager idManager = new XsdIDManager();

	ArrayList expectedItems = new ArrayList();
	ArrayList particleStack = new ArrayList();

	ArrayList<QName> elementNames = new ArrayList<QName>();
	StringBuilder textBuffer = new StringBuilder();

	boolean pendingTextCheck;
	/**
	 * depth counts elements whose start tag has been closed. A value of -1 in nilDepth or
	 * skipDepth means no nilled or skipped element is open.
	 */
	int depth, nilDepth = -1, skipDepth = -1;

	XmlSchemaDatatype currentDatatype;
	XmlSchemaInfo currentInfo;

	public ValidationEventHandler _validationEventHandler;

	/*
	 * Creates an instance of the XmlSchemaValidator object. Parameters: nameTable: The XmlNameTable object to use during validation. schemas: The XmlSchemaSet to use for obtaining schema information. nsResolver: The
	 * IXmlNamespaceResolver object to use for resolving namespaces of xsi:type names and QName-derived simple types. options: XmlSchemaValidationFlags enumeration value that specifies validation options.
	 */
	public XmlSchemaValidator(XmlNameTable nameTable, XmlSchemaSet schemas, IXmlNamespaceResolver nsResolver, XmlSchemaValidationFlags options) {
		this.nameTable = nameTable;
		this.schemas = schemas;
		this.nsResolver = nsResolver;
		this.validationFlags = options;
	}

	/*
	 * Sets the validation event handler and the sender passed along with its events.
	 */
	public void setEventHandler(Object sender, ValidationEventHandler handler) {
		this.eventSender = sender;
		this._validationEventHandler = handler;
	}

	/*
	 * Returns or sets an IXmlLineInfo object that returns the line and column number of the text being validated.
	 */
	public IXmlLineInfo getLineInfoProvider() {
		return lineInfoProvider;
	}

	public void setLineInfoProvider(IXmlLineInfo value) {
		lineInfoProvider = value;
	}

	/*
	 * Sets the XmlResolver; the xsi:noNamespaceSchemaLocation hint is only processed while it is not null.
	 */
	public void setXmlResolver(XmlResolver value) {
		this.xmlResolver = value;
	}

	/*
	 * Returns or sets the source location of the node being validated. It is included in the exceptions reported to the event handler.
	 */
	public URI getSourceUri() {
		return sourceUri;
	}

	public void setSourceUri(URI value) {
		sourceUri = value;
	}

	private String sourceUriText() {
		return (sourceUri != null) ? sourceUri.toString() : "";
	}

	private boolean warningsSuppressed() {
		// Flags form a bit mask; warnings are delivered only when the ReportValidationWarnings bit
		// is set.
		return (validationFlags.intValue() & XmlSchemaValidationFlags.ReportValidationWarnings.intValue()) == 0;
	}

	private boolean identityConstraintsDisabled() {
		return (validationFlags.intValue() & XmlSchemaValidationFlags.ProcessIdentityConstraints.intValue()) == 0;
	}

	/*
	 * Returns the attribute uses of the current complex type that have not been validated yet for the current element.
	 */
	public XmlSchemaAttribute[] GetExpectedAttributes() {
		Object type = currentState().getActualType();
		XmlSchemaComplexType ct = (type instanceof XmlSchemaComplexType) ? (XmlSchemaComplexType) type : null;
		if (ct == null)
			return emptyAttributes;

		ArrayList atts = new ArrayList();
		// Attribute uses are keyed by QName and compared with the names already validated on this
		// element.
		for (Map.Entry entry : ct.getAttributeUses().entrySet()) {
			if (!attributeNames.contains(entry.getKey()))
				atts.add((XmlSchemaAttribute) entry.getValue());
		}
		return (XmlSchemaAttribute[]) atts.toArray(new XmlSchemaAttribute[atts.size()]);
	}

	/**
	 * Groups are flattened recursively into their leaf particles.
	 */
	private void collectParticles(XmlSchemaParticle particle, ArrayList list) {
		if (particle instanceof XmlSchemaGroupBase) {
			XmlSchemaGroupBase gb = (XmlSchemaGroupBase) particle;
			for (XmlSchemaObject obj : gb.getItems())
				collectParticles((XmlSchemaParticle) obj, list);
		} else
			list.add(particle);
	}

	/*
	 * Returns an array of the expected particles in the current context.
	 */
	public XmlSchemaParticle[] GetExpectedParticles() {
		ArrayList list = new ArrayList();
		currentState().contentModel.collectExpectedParticles(list);
		ArrayList ret = new ArrayList();
		for (XmlSchemaParticle obj : (ArrayList<XmlSchemaParticle>) list)
			collectParticles(obj, ret);
		return (XmlSchemaParticle[]) ret.toArray(new XmlSchemaParticle[ret.size()]);
	}

	/*
	 * Adds the XmlSchemaAttribute objects containing the default attributes for the current element into the ArrayList passed in as the defaultAttributeList parameter. This method works only when the validator state is inside a start tag.
	 */
	public void GetUnspecifiedDefaultAttributes(ArrayList<XmlSchemaAttribute> defaultAttributeList) {
		if (defaultAttributeList == null)
			throw new IllegalArgumentException("defaultAttributeList");
		if (state != Transition.StartTag)
			throw new IllegalArgumentException("Method 'GetUnsoecifiedDefaultAttributes' works only when the validator state is inside a start tag.");

		// Unvalidated attributes with a default or fixed value come first, followed by
		// defaultAttributes. ValidateElement resets defaultAttributes to empty.
		for (XmlSchemaAttribute attr : GetExpectedAttributes())
			if (attr.getDefaultValue() != null || attr.getFixedValue() != null)
				defaultAttributeList.add(attr);
		for (int i = 0; i < defaultAttributes.length; i++)
			defaultAttributeList.add(defaultAttributes[i]);
	}

	/*
	 * Adds an XmlSchema object to the schema collection.
	 */
	public void AddSchema(XmlSchema schema) {
		if (schema == null)
			throw new IllegalArgumentException("schema");
		schemas.add(schema);
		// The set is recompiled after every added schema.
		schemas.compile();
	}

	/*
	 * Prepares the validator for content validation and compiles the schema set if needed.
	 */
	public void Initialize() {
		state = Transition.Content;
		context = new ValidationContext(schemas);
		// The set is compiled only if it is not already compiled. Plain Initialize does not clear
		// attributeNames.
		if (!schemas.isCompiled())
			schemas.compile();
	}

	/*
	 * Prepares the validator for partial validation against the given schema object.
	 */
	public void Initialize(XmlSchemaObject partialValidationType) {
		if (partialValidationType == null)
			throw new IllegalArgumentException("partialValidationType");
		// Attribute names from earlier use are cleared so that the partial attribute is not
		// reported as a duplicate.
		attributeNames.clear();
		firstAttribute = true;
		this.partialValidationType = partialValidationType;
		Initialize();
	}

	/*
	 * Called when the entire document has been validated. Reports missing ID references.
	 */
	public void EndValidation() {
		// The validator is marked Finished before the open-element check, so it stays finished
		// even when that check throws.
		checkTransition(Transition.Content);
		state = Transition.Finished;
		// With an empty schema set, open elements and missing ID references are not checked.
		if (schemas.count() == 0)
			return;

		if (depth > 0)
			throw new IllegalArgumentException(CLRString.format("There are {0} open element(s). ValidateEndElement() must be called for each open element.", depth));

		if (!identityConstraintsDisabled() && idManager.HasMissingIDReferences())
			reportError("There are missing ID references: " + idManager.GetMissingIDString());
	}

	/*
	 * Skips validating the rest of the current element.
	 */
	public void SkipToEndElement(XmlSchemaInfo info) {
		checkTransition(Transition.Content);
		// The content checks are dropped, then the element ends as in ValidateEndElement.
		currentState().endElement();
		pendingTextCheck = false;
		ValidateEndElement(info);
	}

	/*
	 * Validates the attribute name, namespace URI, and value.
	 */
	public Object ValidateAttribute(String localName, String ns, String attributeValue, XmlSchemaInfo info) {
		if (localName == null)
			throw new IllegalArgumentException("localName");
		if (ns == null)
			throw new IllegalArgumentException("ns");
		if (attributeValue == null)
			throw new IllegalArgumentException("attributeValue");

		// The first-call flag is captured before it is cleared. Only the very first call after
		// construction or a partial Initialize can skip the StartTag check and validate against
		// partialValidationType.
		boolean firstCall = firstAttribute;
		if (firstAttribute)
			firstAttribute = false;
		else
			checkTransition(Transition.StartTag);

		QName qname = IQName.create(localName, ns);
		// Duplicates are detected per start tag. The list is cleared when the attributes end, and
		// on partial Initialize.
		if (attributeNames.contains(qname))
			throw new IllegalArgumentException(CLRString.format("Attribute '{0}' has already been validated : the same element.", qname));
		attributeNames.add(qname);

		// Namespace declarations and xml:* attributes are still recorded for the duplicate check,
		// but their value is returned unvalidated.
		if ("http://www.w3.org/2000/xmlns/".equals(ns)) // ignore xmlns:* attributes anyway.
			return attributeValue;
		if ("http://www.w3.org/XML/1998/namespace".equals(ns)) // ignore xml:* attributes anyway.
			return attributeValue;

		if ("http://www.w3.org/2001/XMLSchema-instance".equals(ns)) {
			// A valid xsi:nil value is returned as a Boolean. An invalid one is reported and
			// returned as the original string.
			if ("nil".equals(localName)) {
				if (XmlBoolean.isValid(attributeValue))
					return XmlBoolean.valueOf(attributeValue);
				else
					reportError("Invalid attribute value: " + attributeValue);
			}
			return attributeValue;
		}

		// Existence of element declaration
		if (schemas.count() == 0)
			return null;
		if (firstCall) {
			// partialValidationType must be an XmlSchemaAttribute or null here; any other schema
			// object makes the cast throw.
			XmlSchemaAttribute xsa = (XmlSchemaAttribute) partialValidationType;
			if (xsa == null)
				return null;
			return validateAttributeValue(xsa, info, attributeValue);
		}
		// Without an actual type (declaration or xsi:type), attributes are not validated.
		if (currentState().getActualType() == null)
			return null; // do not validate attributes.

		if (currentState().getActualType() instanceof XmlSchemaComplexType)
			return resolveAndValidateAttribute(localName, ns, attributeValue, info);
		else {
			// invalid presence of attributes except for schema namespaces.
			reportError("Current simple type cannot accept attributes other than schema instance namespace.");
			return null;
		}
	}

	private Object resolveAndValidateAttribute(String localName, String ns, String attributeValue, XmlSchemaInfo info) {
		XmlSchemaComplexType ct = (currentState().getActualType() instanceof XmlSchemaComplexType) ? (XmlSchemaComplexType) currentState().getActualType() : null;
		QName qname = IQName.create(localName, ns);
		XmlSchemaObject attr = SchemaUtil.findAttributeDeclaration(ns, schemas, ct, qname);
		// A missing declaration is reported, but processing continues; a non-attribute result then
		// yields null.
		if (attr == null)
			reportError("Attribute declaration was not found for " + qname);
		XmlSchemaAttribute attrDecl = (attr instanceof XmlSchemaAttribute) ? (XmlSchemaAttribute) attr : null;
		if (attrDecl != null) {
			checkAttributeProhibited(attrDecl);
			return validateAttributeValue(attrDecl, info, attributeValue);
		}
		return null;
	}

	public void ValidateElement(String localName, String ns, XmlSchemaInfo info) {
		ValidateElement(localName, ns, info, null, null, null, null);
	}

	/*
	 * Checks that the specified element is valid in the current context and sets property information for the element based on the element schema information. Parameters: localName: The local name of the element. ns: The namespace URI of the
	 * element. info: An XmlSchemaInfo object that receives the element declaration, type and nil state; may be null. xsiType: The xsi:type of the element. xsiNil: The value of the xsi:nil attribute of the element. schemaLocation: The value of
	 * the xsi:schemaLocation attribute of the element. noNsSchemaLocation: The value of the xsi:noNamespaceSchemaLocation attribute of the element.
	 */
	public void ValidateElement(String localName, String ns, XmlSchemaInfo info, String xsiType, String xsiNil, String schemaLocation, String noNsSchemaLocation) {
		if (localName == null)
			throw new IllegalArgumentException("localName");
		if (ns == null)
			throw new IllegalArgumentException("ns");

		beginValidation(info);
		try {
			checkTransition(Transition.Content);
			state = Transition.StartTag;

			if (schemaLocation != null)
				processSchemaLocation(schemaLocation);
			if (noNsSchemaLocation != null)
				loadSchemaLocation(noNsSchemaLocation);

			// The name is pushed before the empty-schema return so that the unconditional pop in
			// ValidateEndElement stays balanced.
			elementNames.add(IQName.get(ns, localName));

			if (schemas.count() == 0)
				return;

			if (!identityConstraintsDisabled())
				idManager.OnStartElement();

			this.defaultAttributes = XmlSchemaValidator.emptyAttributes;

			// The element is checked only when no skip is active or it is not inside skipped
			// content. Its start is evaluated against the parent's content model only in that
			// case.
			if (skipDepth < 0 || depth <= skipDepth) {
				// Clear the text state left over from the previous element.
				if (pendingTextCheck)
					resetElementState(null);

				validateElementStart(localName, ns);
			}

			// xsi:nil and xsi:type are not checked inside skipped content, nor xsi:nil without a
			// declaration.
			if (xsiNil != null && currentState().getElement() != null && (skipDepth < 0 || depth <= skipDepth))
				validateNil(xsiNil, info);

			if (xsiType != null && (skipDepth < 0 || depth <= skipDepth))
				applyInstanceType(xsiType);

			// This is set unless this element itself was nilled at this depth. The next start
			// element then clears the leftover text state before validating.
			if (nilDepth < depth)
				pendingTextCheck = true;
			if (info != null) {
				// Nil is reported for any nil in effect, including one set on an ancestor, because
				// only nilDepth >= 0 is tested.
				info.setNil(nilDepth >= 0);
				info.setSchemaElement(currentState().getElement());
				info.setSchemaType(currentState().getSchemaType());
				info.setSchemaAttribute(null);
				info.setDefault(false);
				info.setMemberType(null);
			}
		} finally {
			currentInfo = null;
		}
	}

	/*
	 * Checks that the specified closing element is valid.
	 */
	public Object ValidateEndElement(XmlSchemaInfo info) {
		return ValidateEndElement(info, null);
	}

	public Object ValidateEndElement(XmlSchemaInfo info, Object typedValue) {
		beginValidation(info);
		try {
			// Ending an element directly after its start tag closes the start tag first.
			// currentInfo is cleared because ValidateEndOfAttributes calls beginValidation itself,
			// which would otherwise reject the call as concurrent.
			if (state == Transition.StartTag) {
				currentInfo = null;
				ValidateEndOfAttributes(info);
			}

			checkTransition(Transition.Content);
			// This pops the name pushed by ValidateElement, before the empty-schema check,
			// mirroring that push.
			elementNames.remove(elementNames.size() - 1);
			if (schemas.count() == 0)
				return null;

			if (depth == 0)
				throw new IllegalArgumentException("There was no corresponding call to 'ValidateElement' method.");

			depth--;
			Object ret = null;
			// Reaching skipDepth again re-enables validation, and the skipped element ends like any
			// other. Ends of deeper elements do nothing.
			if (depth == skipDepth)
				skipDepth = -1;
			if (skipDepth < 0)
				ret = endElementContent(info);

			return ret;
		} finally {
			currentInfo = null;
		}
	}

	/*
	 * Finishes the start tag of the current element and checks its declaration and type before its content.
	 */
	public void ValidateEndOfAttributes(XmlSchemaInfo info) {
		// Attribute names are cleared in the finally block, so the next element starts a fresh
		// duplicate check even after an exception.
		try {
			beginValidation(info);
			checkTransition(Transition.StartTag);
			state = Transition.Content;
			if (schemas.count() == 0)
				return;

			if (skipDepth < 0 || depth <= skipDepth)
				validateContent(info);
			// The depth grows even when content is skipped or no check runs, so the decrement in
			// ValidateEndElement stays balanced.
			depth++;
		} finally {
			currentInfo = null;
			attributeNames.clear();
		}
	}

	/*
	 * Collects text content; it is checked when an element without child elements ends.
	 */
	public void ValidateText(String value) {
		textBuffer.append(value);
	}

	public void ValidateText(XmlValueGetter getter) {
		textBuffer.append(getter.get());
	}

	/*
	 * Accepts significant whitespace; only a null value is rejected.
	 */
	public void ValidateWhitespace(String value) {
		if (value == null)
			throw new IllegalArgumentException("value");
	}

	/*
	 * Accepts significant whitespace given by a value getter.
	 */
	public void ValidateWhitespace(XmlValueGetter getter) {
		ValidateText(getter);
	}

	private void reportError(String message) {
		reportErrorOrWarning(message, null, false);
	}

	private void reportErrorWithCause(String message, Exception cause) {
		reportErrorOrWarning(message, cause, false);
	}

	private void reportErrorOrWarning(String message, Exception cause, boolean warning) {
		if (currentInfo != null)
			currentInfo.setValidity(XmlSchemaValidity.Invalid);

		// Validity is downgraded before the suppression check, so even a suppressed warning marks
		// the info Invalid.
		if (warning && warningsSuppressed())
			return;

		raiseValidationEvent(new XmlSchemaValidationException(message, eventSender, sourceUriText(), null, cause), warning);
	}

	private void raiseValidationError(XmlSchemaValidationException xse) {
		raiseValidationEvent(xse, false);
	}

	private void raiseValidationEvent(XmlSchemaValidationException ex, boolean warning) {
		if (currentInfo != null)
			currentInfo.setValidity(XmlSchemaValidity.Invalid);

		if (warning && warningsSuppressed())
			return;

		// Without a handler the exception is thrown, and validation stops at the first error or
		// unsuppressed warning.
		if (_validationEventHandler == null) {
			throw ex;
		} else {
			ValidationEventArgs args = new ValidationEventArgs(ex, ex.getMessage(),
					warning ? XmlSeverityType.WARNING : XmlSeverityType.ERROR);
			_validationEventHandler.event(eventSender, args);
		}
	}

	/**
	 * Only one validation call may be in progress at a time. Every caller clears currentInfo in a
	 * finally block, so a call that throws does not block the next one.
	 */
	private void beginValidation(XmlSchemaInfo info) {
		// Prohibited concurrent call.
		if (currentInfo != null)
			throw new IllegalArgumentException("Not allowed concurrent call to validation method");
		currentInfo = info;
		// An info that is still NotKnown starts as Valid. Any error or warning reported during the
		// call downgrades it to Invalid.
		if (info != null && info.getValidity() == XmlSchemaValidity.NotKnown)
			currentInfo.setValidity(XmlSchemaValidity.Valid);
	}

	private void checkTransition(Transition t) {
		// Any transition check closes the first-attribute window.
		firstAttribute = false;
		if (state != t) {
			if (state == Transition.None)
				throw new IllegalArgumentException("Initialize() must be called before processing validation.");
			throw new IllegalArgumentException(
					CLRString.format("Unexpected attempt to validate state transition from {0} to {1}.", state, t));
		}
	}

	private XmlSchemaElement findElementDeclaration(String localName, String ns) {
		return schemas.getElementByQName(IQName.get(ns, localName));
	}

	private XmlSchemaType findTypeByName(QName qname) {
		return schemas.getTypeByQName(qname);
	}

	private void startElementInContext(String localName, String ns) {
		// without a content model there is nothing to check.
		if (currentState().contentModel == null)
			return;

		// The declaration is reset first, so the element receives whatever context.element holds
		// after evaluation. An invalid start still advances the state.
		currentState().setDeclaration(null);
		context.element = null;

		currentState().evaluateStartElement(localName, ns);
		if (currentState().isInvalid())
			reportError("Invalid start element: " + ns + ":" + localName);
		// no matter if it is invalid, advance the state.
		currentState().setDeclaration(context.element);
	}

	private void validateElementStart(String localName, String ns) {
		if (nilDepth >= 0 && nilDepth < depth)
			reportError("Element item appeared, while current element context is nil.");

		startElementInContext(localName, ns);

		// If the content model supplied no declaration, the global element declaration of that
		// name is used instead.
		if (currentState().getElement() == null) {
			// fall back to the global element declaration.
			context.element = findElementDeclaration(localName, ns);
			currentState().setDeclaration(context.element);
		}

		if (!identityConstraintsDisabled())
			onAttributeValidated(false, nilDepth == depth, currentState().getActualType(), null, null, null);
	}

	private void validateContent(XmlSchemaInfo info) {
		// If xsi:type was provided, then it must be applied to the context
		// element.
		if (currentState().getXsiType() != null)
			validateTypeContent(info);
		else if (currentState().getElement() != null) {
			checkElementDeclared();
			if (currentState().getElement().getElementSchemaType() != null)
				validateTypeContent(info);
		}

		if (currentState().getElement() == null) {
			// A missing declaration is an error only under strict processing. It is not reported
			// when an xsi:type was given, or when the namespace has no schemas and has missing
			// components.
			switch (context.getProcessContents()) {
			case LAX:
			case SKIP:
				break;
			default:
				QName elem = elementNames.get(elementNames.size() - 1);
				if (currentState().getXsiType() == null
						&& (schemas.contains(elem.getNamespaceURI()) || !schemas.hasMissingComponents(elem.getNamespaceURI())))
					reportError("Element declaration for " + elem + " is missing.");
				break;
			}
		}

		context.push();

		ContentModelState cmstate = null;
		// Skipped content is marked by storing the current depth before ValidateEndOfAttributes
		// increments it, so every descendant sits deeper than skipDepth. For example, a root at
		// depth 0 sets skipDepth to 0, its children start at depth 1 and are ignored, and the
		// root's own end brings depth back to 0 and clears skipDepth.
		if (context.getProcessContents() == XmlSchemaContentProcessing.SKIP) {
			// skip the content until the matching end element.
			skipDepth = this.depth;
		} else {
			Object type = currentState().getActualType();
			XmlSchemaComplexType ct = (type instanceof XmlSchemaComplexType) ? (XmlSchemaComplexType) type : null;
			// A complex type validates its own particle. Under lax processing a non-complex type
			// accepts any content. Otherwise the content model is empty, so child elements are
			// rejected.
			if (ct != null)
				cmstate = context.createContentModel(ct.getValidatableParticle());
			else if (context.getProcessContents() == XmlSchemaContentProcessing.LAX)
				cmstate = context.createContentModel(XmlSchemaAny.getAnyParticle());
			else
				cmstate = context.createContentModel(XmlSchemaParticle.EMPTY);
		}
		currentState().contentModel = cmstate;
	}

	private void checkElementDeclared() {
		XmlSchemaElement decl = currentState().getElement();
		QName elem = elementNames.get(elementNames.size() - 1);

		if (decl == null)
			reportError("Element declaration is required for " + elem);

		if (decl.isAbstractResolved())
			reportError("Abstract element declaration was specified for " + elem);
	}

	private void validateTypeContent(XmlSchemaInfo info) {
		Object type = currentState().getActualType();
		if (type == null)
			reportError("Schema type does not exist.");
		else {
			XmlSchemaComplexType complexType = (type instanceof XmlSchemaComplexType)
					? (XmlSchemaComplexType) type : null;
			if (type instanceof XmlSchemaSimpleType || complexType == null)
				return;
			validateAbstractType(complexType, info);
		}
	}

	// An abstract complex type cannot be used for an element.
	private void validateAbstractType(XmlSchemaComplexType type, XmlSchemaInfo info) {
		if (type.isAbstract())
			reportError("Target complex type is abstract.");
	}

	private Object validateAttributeValue(XmlSchemaAttribute attr, XmlSchemaInfo info, String value) {
		if (info != null) {
			info.setSchemaAttribute(attr);
			info.setSchemaType(attr.getAttributeSchemaType());
		}

		if (attr.getAttributeSchemaType() == null) {
			reportError("Attribute type is missing for " + attr.getQName());
		}

		XmlSchemaDatatype dt = attr.getAttributeSchemaType().getDatatype();

		Object typedValue = null;
		// The value is checked only when the datatype is not the default one or a fixed value is
		// declared.
		if (dt != XmlSchemaSimpleType.getDefaultDatatype() || attr.getValidatedFixedValue() != null) {
			try {
				currentDatatype = dt;
				typedValue = dt.parseValue(value, nameTable, NamespaceContext.create(nsResolver));
			} catch (Exception e) {
				reportErrorWithCause(CLRString.format("Attribute value is invalid against its data type {0}",
						dt == null ? XmlTokenizedType.CDATA : dt.getTokenizedType()), e);
			}
			XmlSchemaSimpleType sst = attr.getAttributeSchemaType();
			if (sst != null) {
				String atomic = null;
				try {
					atomic = Atomizer.toSingleAtom(attr, typedValue.toString()).getString();
				} catch (Exception e) {
					reportErrorWithCause(CLRString.format("Failed to convert attribute value to type {0}", sst.getQName()),
							e);
				}
				if (atomic != null) {
					dt = checkSimpleTypeValue(sst, dt, atomic);
				}
			}
			// a fixed value must match, and then replaces the typed value.
			if (attr.getValidatedFixedValue() != null) {
				if (!SchemaUtil.areValuesEqual(attr.getAttributeSchemaType(), attr.getValidatedFixedTypedValue(), attr.getAttributeSchemaType(),
						typedValue))
					reportError(CLRString.format(
							"The value of the attribute {0} does not match with its fixed value '{1}' in the space of type {2}",
							attr.getQName(), attr.getValidatedFixedValue(), dt));

				typedValue = attr.getValidatedFixedTypedValue();
			}
		}

		if (!identityConstraintsDisabled()) {
			// ID checks are keyed by the local name of the element that is currently open.
			String err = idManager.AssessEachAttributeIdentityConstraint(dt, typedValue, elementNames.isEmpty() ? null
					: elementNames.get(elementNames.size() - 1).getLocalPart());
			if (err != null)
				reportError(err);
		}

		if (!identityConstraintsDisabled())
			reportAttributeIdentity(attr, typedValue);

		return typedValue;
	}

	private void reportAttributeIdentity(XmlSchemaAttribute attr, Object typedValue) {
		onAttributeValidated(true, false, attr.getValidatedSchemaType(), attr.getQName().getLocalPart(), attr.getQName().getNamespaceURI(),
				typedValue);
	}

	private void checkAttributeProhibited(XmlSchemaAttribute attr) {
		if (attr.getValidatedUse() == XmlSchemaUse.PROHIBITED)
			reportError("Attribute " + attr.getQName() + " is prohibited in this context.");
	}

	private Object endElementContent(XmlSchemaInfo info) {
		Object typedValue = resetElementState(info);
		checkEndElementRequirements();

		if (!identityConstraintsDisabled())
			onEndElementIdentity();

		// This must be reset after checkEndElementRequirements, because
		// that method compares nilDepth against the current depth.
		if (nilDepth == depth)
			nilDepth = -1;
		return typedValue;
	}

	private ElementState currentState() {
		return context.current;
	}

	private void checkEndElementRequirements() {
		// check for minOccurs/maxOccurs, unless the element was nilled at
		// this depth.
		if (currentState().contentModel != null && (nilDepth != depth || nilDepth == -1) && !currentState().canEndElement())
			// the current state is not the end state.
			reportError("Invalid end element. There are still required content items.");
	
		currentState().endElement();
			
		context.pop();

		currentState().setDeclaration(null);
	}

	private Object resetElementState(XmlSchemaInfo info) {
		Object typedVal = null;
		// At an end tag (state Content), pendingTextCheck still holds when no child element and no
		// nil came since the start tag; skipped content is not checked.
		Object type = currentState().getActualType();
		if (pendingTextCheck && state == Transition.Content && context.getProcessContents() != XmlSchemaContentProcessing.SKIP) {
			if (type instanceof XmlSchemaSimpleType)
				typedVal = parseSimpleValue((XmlSchemaSimpleType) type, ((XmlSchemaSimpleType) type).getDatatype(), textBuffer.toString(), true);
			else if (type instanceof XmlSchemaDatatype)
				typedVal = parseSimpleValue(null, (XmlSchemaDatatype) type, textBuffer.toString(), true);
		}
		pendingTextCheck = false;

		// Resetting the length keeps the buffer's capacity for the next element.
		textBuffer.setLength(0);
		return typedVal;
	}

	// Parses a value against a simple type; errors are reported when report
	// is true, and thrown otherwise.
	private Object parseSimpleValue(XmlSchemaSimpleType schemaType, XmlSchemaDatatype dataType, // may be null
			String value, boolean report) {
		Object retObj = null;
		XmlSchemaDatatype dt = dataType;

		if (schemaType != null) {
			// dataType may be null only when schemaType is null, because it is used for
			// normalization here.
			String normalized = dt.normalize(value);
			XmlSchemaDerivationMethod dm = schemaType.getDerivedBy();
			if (dm.isList()) {
				XmlSchemaSimpleTypeList list = (schemaType.getContent() instanceof XmlSchemaSimpleTypeList)
						? (XmlSchemaSimpleTypeList) schemaType.getContent() : null;
				// Separator runs collapse and no empty tokens result; for example, "1  2\t3"
				// yields three items.
				String[] values = StringUtils.split(normalized, " \n\t\r");

				int count = values.length;

				Object[] objs = new Object[count];
				XmlSchemaDatatype idt = (list.getValidatedItemType() instanceof XmlSchemaDatatype)
						? (XmlSchemaDatatype) list.getValidatedItemType() : null;
				XmlSchemaSimpleType ist = (list.getValidatedItemType() instanceof XmlSchemaSimpleType)
						? (XmlSchemaSimpleType) list.getValidatedItemType() : null;
				for (int i = 0; i < count; i++) {
					String val = values[i];
					if (StringUtils.isEmpty(val))
						continue;
					if (idt != null)
						try {
							objs[i] = idt.parseValue(val, nameTable, NamespaceContext.create(nsResolver));
						} catch (Exception ex) {
							// The first unparsable item stops the list with a single error; later
							// items are not checked.
							if (report)
								reportErrorWithCause("List type value contains one or more invalid values.", ex);
							else
								throw ex;
							break;
						}
					else
						parseSimpleValue(ist, ist.getDatatype(), val, report);
				}
				retObj = objs;
			} else if (dm.isUnion()) {
				XmlSchemaSimpleTypeUnion union = (schemaType.getContent() instanceof XmlSchemaSimpleTypeUnion)
						? (XmlSchemaSimpleTypeUnion) schemaType.getContent() : null;

				boolean invalid = true;
				// The first member type that parses wins. An error is raised only when every
				// member fails.
				for (Object subtype : union.getValidatedMemberTypes()) {
					XmlSchemaDatatype idt = (subtype instanceof XmlSchemaDatatype)
							? (XmlSchemaDatatype) subtype : null;
					XmlSchemaSimpleType ist = (subtype instanceof XmlSchemaSimpleType)
							? (XmlSchemaSimpleType) subtype : null;
					if (idt != null) {
						try {
							retObj = idt.parseValue(normalized, nameTable, NamespaceContext.create(nsResolver));
						} catch (Exception ex) {
							continue;
						}
					} else {
						try {
							retObj = parseSimpleValue(ist, ist.getDatatype(), normalized, false);
						} catch (Exception ex) {
							continue;
						}
					}

					invalid = false;
					break;
				}
				if (invalid && report)
					reportError("Union type value contains one or more invalid values.");
				else if (invalid)
					throw new XmlSchemaValidationException("Union type value contains one or more invalid values.", eventSender, sourceUriText(),
							null, null);
			} else if (dm.isRestriction()) {
				XmlSchemaSimpleTypeRestriction restriction = (schemaType.getContent() instanceof XmlSchemaSimpleTypeRestriction)
						? (XmlSchemaSimpleTypeRestriction) schemaType.getContent() : null;
				if (restriction != null) {
					XmlSchemaSimpleType baseType = (schemaType.getBaseXmlSchemaType() instanceof XmlSchemaSimpleType)
							? (XmlSchemaSimpleType) schemaType.getBaseXmlSchemaType() : null;
					// The base type is parsed first, then the facets are checked against the
					// unnormalized value.
					if (baseType != null)
						retObj = parseSimpleValue(baseType, dataType, value, report);
					boolean valid = restriction.validateValueWithFacets(value, nameTable, NamespaceContext.create(nsResolver));
					if (!valid && report)
						reportError("Specified value was invalid against the facets.");
					else if (!valid)
						throw new XmlSchemaValidationException("Specified value was invalid against the facets.", eventSender, sourceUriText(),
								null, null);
				}
				dt = schemaType.getDatatype();
			}
		}

		// When a datatype is known, this final parse replaces any result produced by the branches
		// above.
		if (dt != null)
			try {
				retObj = dt.parseValue(value, nameTable, NamespaceContext.create(nsResolver));
			} catch (Exception ex) {
				if (report)
					reportErrorWithCause("Invalidly typed data was specified.", ex);
				else
					throw ex;
			}
		return retObj;
	}

	// Checks the value against the simple type and returns the datatype
	// used for it.
	private XmlSchemaDatatype checkSimpleTypeValue(XmlSchemaSimpleType st, XmlSchemaDatatype sourceType, String value) {
		XmlSchemaDerivationMethod dm = st.getDerivedBy();

		if (dm.isList()) {
			XmlSchemaSimpleTypeList list = (XmlSchemaSimpleTypeList) st.getContent();
			String [] values = StringUtils.split(value, " \n\t\r");

			int count = values.length;

			XmlSchemaDatatype idt = (list.getValidatedItemType() instanceof XmlSchemaDatatype)
					? (XmlSchemaDatatype) list.getValidatedItemType() : null;
			XmlSchemaSimpleType ist = (list.getValidatedItemType() instanceof XmlSchemaSimpleType)
					? (XmlSchemaSimpleType) list.getValidatedItemType() : null;
			for (int i = 0; i < count; i++) {
				String val = values[i];
				if (StringUtils.isEmpty(val))
					continue;
				if (idt != null)
					try {
						idt.parseValue(val, nameTable, NamespaceContext.create(nsResolver));
					} catch (Exception ex) {
						reportErrorWithCause("List type value contains one or more invalid values.", ex);
						break;
					}
				else
					parseSimpleValue(ist, ist.getDatatype(), val, true);
			}
		} else if (dm.isUnion()) {
			XmlSchemaSimpleTypeUnion union = (XmlSchemaSimpleTypeUnion) st.getContent();

			boolean invalid = true;
			for (Object subtype : union.getValidatedMemberTypes()) {
				XmlSchemaDatatype idt = (subtype instanceof XmlSchemaDatatype)
						? (XmlSchemaDatatype) subtype : null;
				XmlSchemaSimpleType ist = (subtype instanceof XmlSchemaSimpleType)
						? (XmlSchemaSimpleType) subtype : null;
				if (idt != null) {
					try {
						idt.parseValue(value, nameTable, NamespaceContext.create(nsResolver));
					} catch (Exception ex) {
						continue;
					}
				} else {
					try {
						parseSimpleValue(ist, ist.getDatatype(), value, false);
					} catch (Exception ex) {
						continue;
					}
				}

				invalid = false;
				break;
			}
			if (invalid)
				reportError("Union type value contains one or more invalid values.");
		} else if (dm.isRestriction()) {
			// Check its basetype to revise the validity.
			XmlSchemaSimpleTypeRestriction restriction = (st.getContent() instanceof XmlSchemaSimpleTypeRestriction)
					? (XmlSchemaSimpleTypeRestriction) st.getContent() : null;
			if (restriction != null) {
				XmlSchemaSimpleType baseType = (st.baseSchemaType instanceof XmlSchemaSimpleType)
						? (XmlSchemaSimpleType) st.baseSchemaType : null;
				if (baseType != null)
					parseSimpleValue(baseType, sourceType, value, true);
				boolean valid = restriction.validateValueWithFacets(value, nameTable, NamespaceContext.create(nsResolver));
				// On a facet failure, the datatype passed in is returned rather than the
				// restricting type's datatype.
				if (!valid) {
					reportError("Specified value was invalid against the facets.");
					// return the original datatype.
					return sourceType;
				}
			}

			sourceType = st.getDatatype();
		}
		return sourceType;
	}

	// Identity constraint hook; currently does nothing.
	private void onAttributeValidated(boolean isAttribute, boolean isNil, Object schemaType, String localName, String ns,
			Object typedValue) {
	}

	// Identity constraint hook; currently does nothing.
	private void onEndElementIdentity() {
	}

	private Object resolveInstanceType(String typeName) {
		QName qname = IQName.parse(typeName, nsResolver, true);
		// anyType and built-in datatype names are resolved before the schema set is searched.
		if (XmlSchemaComplexType.getAnyType().getQName().equals(qname))
			return XmlSchemaComplexType.getAnyType();
		if (SchemaUtil.isBuiltInDatatypeName(qname))
			return XmlSchemaDatatype.fromName(qname);
		return findTypeByName(qname);
	}

	private void applyInstanceType(String typeName) {
		XmlSchemaElement element = currentState().getElement();
		Object type = resolveInstanceType(typeName);
		XmlSchemaType st;
		if (type == null) {
			reportError("The instance type was not found: " + typeName);
			return;
		}

		// First check the instantiability of the specified type.
		st = (type instanceof XmlSchemaType) ? (XmlSchemaType) type : null;
		if (st != null && currentState().getElement() != null) {
			// check against the member particle type
			XmlSchemaType baseType = element.getElementSchemaType();
			if (baseType != null) {
				// Derivation methods are bit flags. Any bit shared with the base type's final set
				// blocks the instance type.
				if ((st.getDerivedBy().intValue() & baseType.getFinalResolved().intValue()) != XmlSchemaDerivationMethod.Empty.intValue())
					reportError("The instance type is prohibited by the type of the context element.");
			}
			// The element's block set applies only when the instance type differs from the
			// declared type.
			if (baseType != type && (st.getDerivedBy().intValue() & element.getBlock().intValue()) != XmlSchemaDerivationMethod.Empty.intValue())
				reportError("The instance type is prohibited by the context element.");
		}

		// We don't allow abstract complex type.
		XmlSchemaComplexType ct = (type instanceof XmlSchemaComplexType) ? (XmlSchemaComplexType) type : null;
		// An abstract instance type is rejected without being applied, so the element keeps its
		// declared type.
		if (ct != null && ct.isAbstract()) {
			reportError("The instance type is abstract: " + typeName);
			return;
		}

		if (element != null)
			checkDerivation(type, element.getElementSchemaType(), element.getBlock());

		currentState().setDeclaration(type);
	}

	/**
	 * Derivation failures thrown by the type objects are forwarded as error events rather than
	 * propagated directly.
	 */
	private void checkDerivation(Object instance, Object baseContext, XmlSchemaDerivationMethod block) {
		XmlSchemaType instanceST = (instance instanceof XmlSchemaType)
				? (XmlSchemaType) instance : null;
		XmlSchemaComplexType baseContextCT = (baseContext instanceof XmlSchemaComplexType)
				? (XmlSchemaComplexType) baseContext : null;
		XmlSchemaComplexType ct = (instanceST instanceof XmlSchemaComplexType)
				? (XmlSchemaComplexType) instanceST : null;

		if (ct != null)
			try {
				ct.validateTypeDerivationOk(baseContext, null, null);
			} catch (XmlSchemaValidationException xse) {
				raiseValidationError(xse);
			}
		else {
			XmlSchemaSimpleType ist = (instance instanceof XmlSchemaSimpleType)
					? (XmlSchemaSimpleType) instance : null;
			if (ist != null) {
				try {
					ist.validateTypeDerivationOk(baseContext, null, null, true);
				} catch (XmlSchemaValidationException xse) {
					raiseValidationError(xse);
				}
			} else if (instance instanceof XmlSchemaDatatype) {
				// datatypes need no derivation check.
			} else
				reportError("Primitive data type cannot be derived type using xsi:type specification.");
		}
	}

	private void validateNil(String value, XmlSchemaInfo info) {
		XmlSchemaElement target = currentState().getElement();
		// For an element reference, nillability is taken from the global declaration it names,
		// when one is found.
		if (target.isRef()) {
			XmlSchemaElement re = target.getSchema().getElementByName(target.getQName());
			if (re != null)
				target = re;
		}

		if (!target.isNillable()) {
			reportError(CLRString.format(
					"Current element '{0}' is not nillable and thus does not allow occurence of 'nil' attribute.",
					currentState().getElement().getQName()));
		} else if (XmlBoolean.isValid(value) && XmlBoolean.valueOf(value)) {
			// The nilled element records its parent count. Its children start after
			// ValidateEndOfAttributes has raised depth above nilDepth, so validateElementStart
			// reports each of them.
			nilDepth = depth;
			if (info != null)
				info.setNil(true);
		}
	}

	// Schema location hints are not resolved.
	private XmlSchema resolveSchema(String schemaLocation) {
		return null;
	}

	// xsi:schemaLocation hints are ignored.
	private void processSchemaLocation(String loc) {
	}

	private void loadSchemaLocation(String schemaLocation) {
		// Without a resolver, the xsi:noNamespaceSchemaLocation hint is ignored.
		if (xmlResolver == null)
			return;

		XmlSchema sc = null;
		boolean compiled = false;
		try {
			sc = resolveSchema(schemaLocation);
		} catch (Exception ex) {
			reportErrorOrWarning("Could not resolve schema location URI: " + schemaLocation, ex, true);
		}

		if (sc != null && sc.getTargetNamespace() != null) {
			reportError("Specified schema has different target namespace.");
		}

		if (sc != null && schemas.getSchemas(sc.getTargetNamespace()).length > 0) {
			compiled = true;
			schemas.add(sc);
		}
		if (compiled)
			schemas.compile();
	}

	/**
	 * None rejects every call until Initialize, and Finished rejects every call after
	 * EndValidation.
	 */
	enum Transition {
		None,
		Content,
		StartTag,
		Finished
	}
}
