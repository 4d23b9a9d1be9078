/*
 * Collects schemas and, on compile, indexes their top-level elements, attributes and types by
 * qualified name before asking each top-level item to compile itself against the set. Items call
 * back into resolveType and resolveSimpleType, which find named globals and compile them on demand
 * through compileGlobal, in the schema that declared them. Objects that check startCompile compile
 * at most once per run, and names that resolve to no global are recorded per namespace for
 * hasMissingComponents. Adding a schema marks the set uncompiled until compile runs again.
 */
package system.xml.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class XmlSchemaSet {
	private final List<XmlSchema> schemas = new ArrayList<XmlSchema>();
	private final Map<QName, XmlSchemaElement> elements = new HashMap<QName, XmlSchemaElement>();
	private final Map<QName, XmlSchemaAttribute> attributes = new HashMap<QName, XmlSchemaAttribute>();
	private final Map<QName, XmlSchemaType> types = new HashMap<QName, XmlSchemaType>();
	/**
	 * Keyed by identity so that compileGlobal can compile a referenced global with the schema that
	 * declares it.
	 */
	private final Map<XmlSchemaObject, XmlSchema> owners = new IdentityHashMap<XmlSchemaObject, XmlSchema>();
	private final Set<Object> compiled = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	private final Set<String> missingNamespaces = new HashSet<String>();
	private boolean isCompiled;

	public void add(XmlSchema schema) {
		schemas.add(schema);
		isCompiled = false;
	}

	public void compile() {
		// Clearing first means a recompile after add starts from nothing: no stale names, compile
		// marks or missing namespaces from an earlier run.
		elements.clear();
		attributes.clear();
		types.clear();
		owners.clear();
		compiled.clear();
		missingNamespaces.clear();
		// Indexing every global before any item compiles lets a reference reach a type listed
		// later; when two globals share a qualified name, the later one is kept.
		for (XmlSchema schema : schemas)
			for (XmlSchemaObject item : schema.getItems()) {
				owners.put(item, schema);
				if (item instanceof XmlSchemaElement)
					elements.put(IQName.get(schema.getTargetNamespace(), ((XmlSchemaElement) item).getName()), (XmlSchemaElement) item);
				else if (item instanceof XmlSchemaAttribute) {
					XmlSchemaAttribute attr = (XmlSchemaAttribute) item;
					attr.qname = IQName.get(schema.getTargetNamespace(), attr.getName());
					attributes.put(attr.qname, attr);
				} else if (item instanceof XmlSchemaType) {
					XmlSchemaType type = (XmlSchemaType) item;
					type.qname = IQName.get(schema.getTargetNamespace(), type.getName());
					types.put(type.qname, type);
				}
			}
		// Items already compiled through compileGlobal are reached again here; those that check
		// startCompile do nothing the second time.
		for (XmlSchema schema : schemas)
			for (XmlSchemaObject item : schema.getItems())
				item.compile(this, schema);
		isCompiled = true;
	}

	public boolean isCompiled() {
		return isCompiled;
	}

	public int count() {
		return schemas.size();
	}

	public XmlSchema[] getSchemas(String ns) {
		List<XmlSchema> found = new ArrayList<XmlSchema>();
		for (XmlSchema schema : schemas)
			if (StringUtils.defaultString(schema.getTargetNamespace()).equals(StringUtils.defaultString(ns)))
				found.add(schema);
		return found.toArray(new XmlSchema[found.size()]);
	}

	public boolean contains(String ns) {
		return getSchemas(ns).length > 0;
	}

	/** Whether compile met a reference into ns that it could not resolve. */
	public boolean hasMissingComponents(String ns) {
		return missingNamespaces.contains(StringUtils.defaultString(ns));
	}

	public XmlSchemaElement getElementByQName(QName name) {
		return elements.get(name);
	}

	public XmlSchemaType getTypeByQName(QName name) {
		return types.get(name);
	}

	XmlSchemaAttribute getGlobalAttribute(QName name) {
		return attributes.get(name);
	}

	/** False when the object was already compiled in this run, which also stops recursion. */
	boolean startCompile(Object item) {
		return compiled.add(item);
	}

	/** Compiles a global in its own schema, or records the namespace as missing when it is null. */
	<T extends XmlSchemaObject> T compileGlobal(T item, QName name) {
		if (item == null)
			missingNamespaces.add(name.getNamespaceURI());
		else
			item.compile(this, owners.get(item));
		return item;
	}

	XmlSchemaType resolveType(QName name) {
		if (!XmlSchema.Namespace.equals(name.getNamespaceURI()))
			return compileGlobal(types.get(name), name);
		if (name.equals(XmlSchemaComplexType.getAnyType().getQName()))
			return XmlSchemaComplexType.getAnyType();
		return XmlSchemaType.getBuiltInSimpleType(name);
	}

	/** The datatype of a built-in, or the schema's simple type, as list items and union members hold them. */
	Object resolveSimpleType(QName name) {
		XmlSchemaDatatype builtIn = XmlSchemaDatatype.fromName(name);
		return builtIn != null ? builtIn : resolveType(name);
	}
}
