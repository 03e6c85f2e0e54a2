package AltaVia;

import java.util.Hashtable;

/**
 * A map of relations.
 */
public class RelationMap extends Hashtable<String, RelationshipEntry> {
	/**
	 * Returns a relation key (case-insensitive). 
	 */
	private static String keyOf(Relationship relation) {
		// Source and target are joined by "->" and lower-cased. So A->B and a->b share a key,
		// while A->B and B->A stay distinct.
		return (relation.getSource() + "->" + relation.getTarget()).toLowerCase();
	}
	
	/**
	 * Retrieves a relation based on an existing {@link Relationship}.
	 * @param relation A {@link Relationship} instance.
	 * @return A matching {@link RelationshipEntry}, or null if not found.
	 */
	public RelationshipEntry find(Relationship relation) {
		if (relation == null)
			return null;
		return get(keyOf(relation));
	}
	
	/**
	 * Add a relation to the map.
	 * @param relation A relation instance.
	 */
	public void add(RelationshipEntry relation) {
		if (relation == null)
			return;
		// An entry with an existing key replaces the earlier one. Null entries are ignored.
		put(keyOf(relation), relation);
	}
}
