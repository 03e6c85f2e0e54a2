package AltaVia;

/**
 * A header of a request in a batch: two are equal when their names are, in any case, so that a list holds a
 * header once.
 */
public class HttpHeader {
	private final String name;
	private final String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof HttpHeader && name.equalsIgnoreCase(((HttpHeader) other).name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name + ": " + (value == null ? "" : value);
	}
}
