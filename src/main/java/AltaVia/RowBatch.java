package AltaVia;

import java.util.List;

/**
 * A result the remoting server sends a client: its columns, and its rows read one by one from a cursor (streaming)
 * or held in memory.
 */
final class RowBatch
{
	private final ColumnInfo[] columns;
	private final TableSpec cursor;
	private final List<Object[]> rows;

	/** The rows of a cursor, sent as they are read; the cursor's columns name them. */
	RowBatch(TableSpec cursor) throws Exception
	{
		this.cursor = cursor;
		this.columns = cursor.getColumns();
		this.rows = null;
	}

	/** Rows held in memory, one value per column each. */
	RowBatch(ColumnInfo[] columns, List<Object[]> rows)
	{
		this.cursor = null;
		this.columns = columns;
		this.rows = rows;
	}

	int getColumnCount()
	{
		return columns.length;
	}

	ColumnInfo getColumn(int column)
	{
		return columns[column];
	}

	/** The name the client is shown for the column: its label when it has one. */
	String getColumnName(int column)
	{
		String label = columns[column].getLabel();
		return StringUtils.isNullOrEmpty(label) ? columns[column].getName() : label;
	}

	boolean hasSchema()
	{
		return cursor != null;
	}

	/** The cursor whose columns describe a streaming result. */
	TableSpec getSchema()
	{
		return cursor;
	}

	boolean isStreaming()
	{
		return cursor != null;
	}

	boolean next() throws Exception
	{
		return cursor.next();
	}

	/** The value of the column in the cursor's current row. */
	Object getValue(int column) throws Exception
	{
		return cursor.getObject(column);
	}

	/** The value of the column in a row held in memory. */
	Object getValue(int row, int column)
	{
		return rows.get(row)[column];
	}

	/** The rows held in memory. */
	int getRowCount()
	{
		return rows == null ? 0 : rows.size();
	}

	/** Closes the cursor of a streaming result. */
	void release()
	{
		try
		{
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException(StringUtils.getMessage(e), e);
		}
	}
}
