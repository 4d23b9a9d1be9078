/*
 * Holds a particle's minimum and maximum occurrence counts; both start at one, so a particle whose
 * bounds are never set must appear exactly once.
 */
package system.xml.schema;

public class XmlSchemaParticle extends XmlSchemaObject {
	/** A plain particle: no content allowed. */
	public static final XmlSchemaParticle EMPTY = new XmlSchemaParticle();

	private int minOccurs = 1;
	private int maxOccurs = 1;

	public int getMinOccurs() {
		return minOccurs;
	}

	public void setMinOccurs(int minOccurs) {
		this.minOccurs = minOccurs;
	}

	/** Integer.MAX_VALUE stands for unbounded. */
	public int getMaxOccurs() {
		return maxOccurs;
	}

	public void setMaxOccurs(int maxOccurs) {
		this.maxOccurs = maxOccurs;
	}
}
