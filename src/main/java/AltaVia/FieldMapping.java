package AltaVia;

/**
 * A column of a batch's result rows and where its value comes from (the property of the service that holds it).
 */
public class FieldMapping {
	/**
	 * Both fields are final, so a mapping never changes once built.
	 */
	public final String columnName;
	public final String value;

	public FieldMapping(String columnName, String value) {
		this.columnName = columnName;
		this.value = value;
	}
}
