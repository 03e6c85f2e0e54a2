package AltaVia;

/**
 * A relation between two tables as a RelationMap keeps it.
 */
public class RelationshipEntry implements Relationship {
	private final String source;
	private final String target;

	public RelationshipEntry(String source, String target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public String getTarget() {
		return target;
	}
}
