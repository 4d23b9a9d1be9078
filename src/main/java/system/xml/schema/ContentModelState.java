/*
 * Checks an element's children one name at a time. of builds a term tree from a schema particle,
 * and derive consumes one child name and returns the term that remains. isNullable tells whether
 * the content may end now, and collectExpectedParticles lists what may come next. Terms are never
 * changed in place, so a failed derive leaves the caller's current term usable. EMPTY_STATE is one
 * shared instance, and sequence and repeat compare against it by identity.
 */
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;

/**
 * The content that may still come in an element, as an immutable term: a leaf particle, a sequence or choice of two terms,
 * or a term repeated min..max times. Each child element steps it to its derivative.
 */
class ContentModelState {
	/**
	 * kind picks the branch in every switch. EMPTY, the finished term, matches no name but may
	 * always end.
	 */
	private static final int EMPTY = 0, LEAF = 1, SEQUENCE = 2, CHOICE = 3, REPEAT = 4;
	private static final ContentModelState EMPTY_STATE = new ContentModelState(EMPTY, null, null, null, 0, 0);

	private final int kind;
	private final XmlSchemaParticle particle;
	private final ContentModelState first, second;
	private final int min, max;

	private ContentModelState(int kind, XmlSchemaParticle particle, ContentModelState first, ContentModelState second, int min,
			int max) {
		this.kind = kind;
		this.particle = particle;
		this.first = first;
		this.second = second;
		this.min = min;
		this.max = max;
	}

	static ContentModelState of(XmlSchemaParticle particle) {
		ContentModelState term = EMPTY_STATE;
		if (particle instanceof XmlSchemaGroupBase) {
			boolean choice = particle instanceof XmlSchemaChoice;
			List<XmlSchemaObject> items = ((XmlSchemaGroupBase) particle).getItems();
			// Items are folded from right to left, and the last item starts the fold alone, so [a,
			// b, c] becomes a op (b op c). In a choice, derive tries the left branch first, so an
			// earlier item wins when several match.
			for (int i = items.size() - 1; i >= 0; i--) {
				ContentModelState item = of((XmlSchemaParticle) items.get(i));
				term = i == items.size() - 1 ? item : choice ? new ContentModelState(CHOICE, null, item, term, 0, 0) : sequence(item, term);
			}
		} else if (particle instanceof XmlSchemaElement || particle instanceof XmlSchemaAny)
			term = new ContentModelState(LEAF, particle, null, null, 0, 0);
		// Any other particle kind stays EMPTY_STATE, and repeat then returns EMPTY_STATE whatever
		// the bounds. For a group, the group's own occurrence bounds wrap the whole folded term.
		return repeat(term, particle.getMinOccurs(), particle.getMaxOccurs());
	}

	private static ContentModelState sequence(ContentModelState first, ContentModelState second) {
		// Dropping a finished first half keeps derived terms from growing chains of already
		// consumed prefixes.
		return first == EMPTY_STATE ? second : new ContentModelState(SEQUENCE, null, first, second, 0, 0);
	}

	private static ContentModelState repeat(ContentModelState term, int min, int max) {
		// A max of 0 forbids the term outright, and an empty term stays empty however often it
		// repeats.
		if (max == 0 || term == EMPTY_STATE)
			return EMPTY_STATE;
		// A 1..1 term needs no wrapper.
		return min == 1 && max == 1 ? term : new ContentModelState(REPEAT, null, term, null, min, max);
	}

	boolean isNullable() {
		switch (kind) {
		case LEAF:
			return false;
		case SEQUENCE:
			return first.isNullable() && second.isNullable();
		case CHOICE:
			return first.isNullable() || second.isNullable();
		case REPEAT:
			// A repeat may end when it needs no more rounds, or when a single round may itself be
			// empty.
			return min == 0 || first.isNullable();
		default:
			return true;
		}
	}

	/** The content that remains after the element name, or null when it may not come here; matched[0] gets the particle. */
	ContentModelState derive(QName name, XmlSchemaParticle[] matched) {
		ContentModelState next;
		switch (kind) {
		case LEAF:
			// A wildcard matches by namespace alone. An element leaf compares its full qualified
			// name.
			boolean match = particle instanceof XmlSchemaAny ? XmlSchemaAny.admits(((XmlSchemaAny) particle).getNamespace(), name.getNamespaceURI())
					: ((XmlSchemaElement) particle).getQName().equals(name);
			if (!match)
				return null;
			matched[0] = particle;
			// A matched leaf is fully consumed.
			return EMPTY_STATE;
		case SEQUENCE:
			// The first part gets the name first. If it cannot take it but may be skipped, the
			// name goes to the second part and the first part is dropped. Example: (a?, b) on b
			// fails on a, finds a? nullable, and derives b to EMPTY_STATE.
			next = first.derive(name, matched);
			if (next != null)
				return sequence(next, second);
			return first.isNullable() ? second.derive(name, matched) : null;
		case CHOICE:
			next = first.derive(name, matched);
			// The choice is resolved here. Later children are checked only against the branch that
			// took this one.
			return next != null ? next : second.derive(name, matched);
		case REPEAT:
			next = first.derive(name, matched);
			if (next == null)
				return null;
			// After one round, the rest of that round must finish before the remaining rounds
			// begin. Both bounds drop by one, min stops at zero, and an unbounded max stays
			// unbounded. Example: a{2,3} on a gives sequence(EMPTY_STATE, a{1,2}), which reduces
			// to a{1,2}.
			return sequence(next, repeat(first, Math.max(min - 1, 0), max == Integer.MAX_VALUE ? max : max - 1));
		default:
			// Nothing may follow a finished term.
			return null;
		}
	}

	/** Adds the element and wildcard particles that may come next. */
	void collectExpectedParticles(ArrayList list) {
		switch (kind) {
		case LEAF:
			list.add(particle);
			break;
		case SEQUENCE:
			first.collectExpectedParticles(list);
			// The second part's particles count only when the first part may be skipped.
			if (first.isNullable())
				second.collectExpectedParticles(list);
			break;
		// Either branch may still be taken, so both contribute.
		case CHOICE:
			first.collectExpectedParticles(list);
			second.collectExpectedParticles(list);
			break;
		case REPEAT:
			// Only the repeated term is listed, because a new round starts with it.
			first.collectExpectedParticles(list);
			break;
		default:
		}
	}
}
