/*
 * An abstract base for resolvers that declares no members of its own.
 */
package system.xml;

public abstract class XmlResolver {
}
