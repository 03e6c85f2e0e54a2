package AltaVia;

import java.util.List;
import java.util.Map;

/**
 * Where the values of a statement's columns are in the rows it writes: for each column (columnNames, as the
 * table names them) the position of its value in the rows (columnOrdinals; -1 when the rows lack it). A column's
 * value is the row's column that the statement's value for it names (INSERT INTO t (a) SELECT x ...: a takes
 * x), else the row's column of its own name; a statement that names no columns writes all the rows' columns.
 */
public class RowMapping {
	public final String[] columnNames;
	public final int[] columnOrdinals;

	/**
	 * @param required a column whose value the rows lack is an error
	 * @param columnMap the table's names of the columns (see ColumnMapBuilder), or null
	 */
	public RowMapping(ListResultSet rs, List<? extends Expression> columns, List<? extends MappedExpression> values, TableName table,
			TableSchema schema, Connection2 connection, boolean required, Map<String, String> columnMap) throws MetadataException {
		int n = columns.isEmpty() ? rs.getColumnCount() : columns.size();
		columnNames = new String[n];
		columnOrdinals = new int[n];
		for (int i = 0; i < n; i++) {
			String name = columns.isEmpty() ? rs.getColumns()[i].getName() : columns.get(i).getName();
			MappedExpression value = i < values.size() ? values.get(i) : null;
			String source = value instanceof ColumnReference && !(value instanceof WildcardColumn)
					? (((Expression) value).hasAlias() ? ((Expression) value).getAlias() : value.getName()) : name;
			if (!schema.hasColumn(name))
				throw ExceptionFactory.create(393220, "The column [{0}] does not exist in the table [{1}].", name, table.getName());
			columnNames[i] = columnMap != null && columnMap.containsKey(name) ? columnMap.get(name) : name;
			columnOrdinals[i] = rs.findColumn(source);
			if (required && columnOrdinals[i] < 0)
				throw ExceptionFactory.create(393220, "The rows have no value for the column [{0}].", name);
		}
	}

	/** The columns of a projection, without positions. */
	RowMapping(String[] fields) {
		columnNames = fields;
		columnOrdinals = new int[fields.length];
		java.util.Arrays.fill(columnOrdinals, -1);
	}

	/** The names of the columns. */
	public String[] getFields() {
		return columnNames;
	}
}
