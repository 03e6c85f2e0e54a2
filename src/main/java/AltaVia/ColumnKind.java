package AltaVia;

/**
 * How a column's value is written in a filter.
 */
public final class ColumnKind {
	private ColumnKind() {
	}

	public enum ValueKind {
		/** As a literal of its type. */
		Literal
	}
}
