package AltaVia;

/**
 * How the service evaluates a filter on a column: Ultimate, wholly in the given number of requests, or
 * EvaluativeIn, an IN list sent as OR-ed comparisons, the given number of values a request.
 */
public class FilterCapability {

	public enum Kind {
		Ultimate, EvaluativeIn
	}

	private final Kind kind;
	private final int count;

	public FilterCapability(Kind kind) {
		this(kind, 1);
	}

	public FilterCapability(Kind kind, int count) {
		this.kind = kind;
		this.count = count;
	}

	public Kind getKind() {
		return kind;
	}

	public int getCount() {
		return count;
	}
}
