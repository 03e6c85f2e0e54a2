package AltaVia;

/**
 * One table of a Dynamics 365 connection as its table listing gives it (Checks.findTable): the attributes of its
 * row, and its columns, listed once when first asked for.
 */
public class EntityMetadata implements TableSchema {
	private final Connection2 connection;
	private final ColumnProperties row;
	private ColumnInfo[] columns;

	EntityMetadata(Connection2 connection, ColumnProperties row) {
		this.connection = connection;
		this.row = row;
	}

	/** An attribute of the table's row, such as "TableName" or "other:supportschangetracking"; null when not set. */
	@Override
	public String getAttribute(String name) {
		return row.get(name);
	}

	/** The names of the attributes set. */
	public String[] getAttributeNames() {
		return row.getNames();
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
	@Override
	public String getProperty(int row, String name) {
		return row == 0 ? getAttribute(name) : null;
	}

	/** The table's columns, from the connection's column listing, in order. */
	@Override
	public ColumnInfo[] getColumns() throws MetadataException {
		if (columns == null)
			columns = Checks.getColumns(connection, getName());
		return columns;
	}

	@Override
	public int getColumnCount() throws MetadataException {
		return getColumns().length;
	}

	@Override
	public boolean isKey(int column) throws MetadataException {
		return getColumns()[column].isKey();
	}

	@Override
	public String getColumnName(int column) throws MetadataException {
		return getColumns()[column].getName();
	}

	@Override
	public boolean hasColumn(String name) throws MetadataException {
		for (ColumnInfo column : getColumns()) {
			if (StringUtils.equalsIgnoreCase(column.getName(), name))
				return true;
		}
		return false;
	}

	/** The column of that name (in any case). */
	@Override
	public ColumnInfo getColumn(String name) throws MetadataException {
		for (ColumnInfo column : getColumns()) {
			if (StringUtils.equalsIgnoreCase(column.getName(), name))
				return column;
		}
		throw ExceptionFactory.create("The column [{0}] does not exist in the table [{1}].", name, getAttribute("TableName"));
	}

	/** The media type of the table's entity bodies: Atom when its other:ContentType says so, else JSON. */
	public String getPayloadFormat() {
		return StringUtils.equalsIgnoreCase(getAttribute("other:ContentType"), "ATOM") ? "application/atom+xml" : "application/json";
	}
}
