package AltaVia;

/**
 * A table as the metadata describes it: its name, id and attributes (such as "other:entitysetname").
 */
public interface TableInfo {
	String getTableName();

	String getId();

	/** An attribute of the table; null when not set. */
	String getAttribute(String name);
}
