package AltaVia;

/**
 * The named values a request of an operation is made with: the properties the connection's dialect configured
 * (the service root "url", the "token", custom headers) and those the operation sets.
 */
public class OperationParameters {
	private final ColumnProperties properties;

	public OperationParameters(ColumnProperties properties) {
		this.properties = properties;
	}

	/** The value of that name (any case), or null. */
	public String getValue(String name) {
		return properties.get(name);
	}

	public void setValue(String name, String value) {
		properties.set(name, value);
	}

	/** All the values, as a request takes them (HttpRequest). */
	public ColumnProperties getProperties() {
		return properties;
	}
}
