package AltaVia;

/**
 * The rows a bulk copy writes to the server: a table, read in the provider's context.
 */
public class TableDataReader {
	private final TableSpec table;

	public TableDataReader(TableSpec table, ProviderContext context) {
		this.table = table;
	}

	/** The rows, read with next() and getObject(column). */
	public TableSpec getTable() {
		return table;
	}
}
