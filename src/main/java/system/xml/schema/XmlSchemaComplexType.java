/*
 * A complex type. The setters hold the particle, the attributes, the wildcard and the base.
 * compile builds the merged view that validation reads: attribute uses keyed by qualified name,
 * the effective attribute wildcard and the validatable particle. compile returns early when the
 * set's startCompile refuses it. It resolves the base, copies the base's attribute uses, and for
 * an extension appends its own content after the base's. The static anyType is prebuilt in place
 * rather than compiled.
 */
package system.xml.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class XmlSchemaComplexType extends XmlSchemaType {
	private static final XmlSchemaComplexType anyType = new XmlSchemaComplexType();
	static {
		anyType.qname = IQName.get(XmlSchema.Namespace, "anyType");
		// The particle and the validatable particle are the same shared lax any-particle, so
		// anyType accepts any children, 0..unbounded.
		anyType.particle = anyType.validatableParticle = XmlSchemaAny.getAnyParticle();
		// A wildcard with no namespace list admits every namespace, and LAX lets SchemaUtil return
		// it for attributes that have no global declaration.
		anyType.anyAttribute = anyType.attributeWildcard = new XmlSchemaAnyAttribute();
		anyType.anyAttribute.setProcessContents(XmlSchemaContentProcessing.LAX);
	}

	private XmlSchemaParticle particle;
	private final List<XmlSchemaAttribute> attributes = new ArrayList<XmlSchemaAttribute>();
	private XmlSchemaAnyAttribute anyAttribute;
	private boolean isAbstract;
	private QName baseSchemaTypeName;
	/**
	 * Defaults to Restriction; only Extension changes what compile builds.
	 */
	private XmlSchemaDerivationMethod derivedBy = XmlSchemaDerivationMethod.Restriction;

	private Map<QName, XmlSchemaAttribute> attributeUses = new LinkedHashMap<QName, XmlSchemaAttribute>();
	private XmlSchemaAnyAttribute attributeWildcard;
	/**
	 * Stays EMPTY until compile replaces it.
	 */
	private XmlSchemaParticle validatableParticle = XmlSchemaParticle.EMPTY;

	/** The named xs:anyType: any content, processed lax, and any attribute. */
	public static XmlSchemaComplexType getAnyType() {
		return anyType;
	}

	public XmlSchemaParticle getParticle() {
		return particle;
	}

	public void setParticle(XmlSchemaParticle particle) {
		this.particle = particle;
	}

	public List<XmlSchemaAttribute> getAttributes() {
		return attributes;
	}

	public XmlSchemaAnyAttribute getAnyAttribute() {
		return anyAttribute;
	}

	public void setAnyAttribute(XmlSchemaAnyAttribute anyAttribute) {
		this.anyAttribute = anyAttribute;
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public void setAbstract(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	public QName getBaseSchemaTypeName() {
		return baseSchemaTypeName;
	}

	public void setBaseSchemaTypeName(QName baseSchemaTypeName) {
		this.baseSchemaTypeName = baseSchemaTypeName;
	}

	/** Extension or Restriction of the base type; Empty when no base is named. */
	@Override
	public XmlSchemaDerivationMethod getDerivedBy() {
		return baseSchemaTypeName == null ? XmlSchemaDerivationMethod.Empty : derivedBy;
	}

	public void setDerivedBy(XmlSchemaDerivationMethod derivedBy) {
		this.derivedBy = derivedBy;
	}

	/** The base type's attribute uses, then its own. */
	public Map<QName, XmlSchemaAttribute> getAttributeUses() {
		return attributeUses;
	}

	/** Its own attribute wildcard, else its base's when it extends one. */
	XmlSchemaAnyAttribute getAttributeWildcard() {
		return attributeWildcard;
	}

	/** For an extension, a sequence of the base's content and its own. */
	public XmlSchemaParticle getValidatableParticle() {
		return validatableParticle;
	}

	/**
	 * Delegates to checkDerivedFrom with the given base type.
	 */
	public void validateTypeDerivationOk(Object baseType, ValidationEventHandler h, XmlSchema schema) {
		checkDerivedFrom(baseType);
	}

	@Override
	void compile(XmlSchemaSet set, XmlSchema schema) {
		if (!set.startCompile(this))
			return;
		// A fresh map on each compile keeps no uses from an earlier run. Being a LinkedHashMap, it
		// iterates the base's uses before this type's own.
		attributeUses = new LinkedHashMap<QName, XmlSchemaAttribute>();
		attributeWildcard = anyAttribute;
		// A missing particle becomes EMPTY, so validatableParticle is never null once compile has
		// passed this point.
		validatableParticle = particle != null ? particle : XmlSchemaParticle.EMPTY;
		validatableParticle.compile(set, schema);
		baseSchemaType = baseSchemaTypeName != null ? set.resolveType(baseSchemaTypeName) : null;
		// A base that is not complex contributes neither attribute uses nor content.
		if (baseSchemaType instanceof XmlSchemaComplexType) {
			XmlSchemaComplexType base = (XmlSchemaComplexType) baseSchemaType;
			// The base's uses are copied for extension and restriction alike. An own attribute
			// with the same name later replaces the base's entry but keeps its position in the
			// map.
			attributeUses.putAll(base.attributeUses);
			// Compared by intValue because derivation methods are objects, so a separately
			// constructed object holding 2 still counts as Extension.
			if (derivedBy.intValue() == XmlSchemaDerivationMethod.Extension.intValue()) {
				// An own wildcard replaces the base's instead of being combined with it.
				if (attributeWildcard == null)
					attributeWildcard = base.attributeWildcard;
				// The base's validatableParticle is read as it stands, so a base that has not been
				// compiled yet contributes EMPTY.
				XmlSchemaSequence sequence = new XmlSchemaSequence();
				sequence.getItems().add(base.validatableParticle);
				sequence.getItems().add(validatableParticle);
				validatableParticle = sequence;
			}
		}
		// Own attributes are compiled after the base's uses are copied, so they override them.
		// Each attribute gets its qname during compile, before that qname is used as the key.
		for (XmlSchemaAttribute attribute : attributes) {
			attribute.compile(set, schema);
			attributeUses.put(attribute.getQName(), attribute);
		}
	}
}
