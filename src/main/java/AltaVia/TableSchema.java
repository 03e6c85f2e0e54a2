package AltaVia;

/**
 * A table with its columns, as the OData writers read it: the attributes of the table and, by position or name,
 * its columns.
 */
public interface TableSchema extends TableInfo {
	/** An attribute of the row'th table of the result; a lookup gives one table, row 0. */
	String getProperty(int row, String name);

	ColumnInfo[] getColumns() throws MetadataException;

	int getColumnCount() throws MetadataException;

	boolean isKey(int column) throws MetadataException;

	String getColumnName(int column) throws MetadataException;

	boolean hasColumn(String name) throws MetadataException;

	ColumnInfo getColumn(String name) throws MetadataException;
}
