/*
 * A callback that receives each validation report together with its sender.
 */
package system.xml.schema;

public interface ValidationEventHandler {
	void event(Object sender, ValidationEventArgs e);
}
