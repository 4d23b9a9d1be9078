package system.xml.schema;

/** Hands a text value over lazily. */
public interface XmlValueGetter {
	Object get();
}
