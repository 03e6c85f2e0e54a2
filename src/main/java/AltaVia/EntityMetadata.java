package AltaVia;

/**
 * One table of a Dynamics 365 connection as its table listing gives it (Checks.findTable): the attributes of its
 * row, and its columns, listed when asked for.
 */
public class EntityMetadata implements TableInfo {
	private final Connection2 connection;
	private final ColumnProperties row;

	EntityMetadata(Connection2 connection, ColumnProperties row) {
		this.connection = connection;
		this.row = row;
	}

	/** An attribute of the table's row, such as "TableName" or "other:supportschangetracking"; null when not set. */
	@Override
	public String getAttribute(String name) {
		return row.get(name);
	}

	/** The table's name (its TableName). */
	public String getName() {
		return getAttribute("TableName");
	}

	@Override
	public String getTableName() {
		return getName();
	}

	/** What Checks.lookupEntity finds the table by: its name. */
	@Override
	public String getId() {
		return getName();
	}

	/** An attribute of the row'th table of the result (a lookup gives one table: row 0). */
	public String getValue(int row, String name) {
		return row == 0 ? getAttribute(name) : null;
	}

	/** The column of that name (in any case), from the table's column listing. */
	public ColumnInfo getColumn(String name) throws MetadataException {
		for (ColumnInfo column : Checks.getColumns(connection, getName())) {
			if (StringUtils.equalsIgnoreCase(column.getName(), name))
				return column;
		}
		throw ExceptionFactory.create("The column [{0}] does not exist in the table [{1}].", name, getAttribute("TableName"));
	}
}
