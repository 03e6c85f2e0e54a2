package AltaVia;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes rows to a table through a prepared statement a subclass builds (buildSql): each row's values are bound to
 * the statement's parameters (@p1, @p2, ...), converted by the provider, and sent in batches. Parameter i takes the
 * value of the row's column i, typed as the destination column columns[indexes[i]]; an index of -1 leaves the
 * column out.
 */
abstract class TableInserter {
	protected final JdbcProvider connection;
	protected final LogWriter logger;
	/** The rows sent in one batch when the options give none; 0 sends all rows in one batch. */
	protected final int batchSize;
	/** The provider's bulk loader while a write uses one; null writes JDBC batches. */
	protected BulkCopy bulkCopy;
	/** The provider's schema manager, which creates and widens destination tables. */
	protected final LoggerBase schemaManager;

	public TableInserter(JdbcProvider provider, LogWriter logger, int batchSize) {
		this.connection = provider;
		this.logger = logger;
		this.batchSize = batchSize;
		this.schemaManager = provider.createLogger();
	}

	/** Writes the rows of the table to the destination table; the number of rows written. */
	public abstract ResultInfo execute(TableSpec table, TableName tableName, ColumnInfo[] columns, Integer[] indexes, AlterOptions options) throws Exception;

	/** The statement written for each row, with a parameter @p(i+1) for each index i that is not -1. */
	protected abstract String buildSql(TableName tableName, ColumnInfo[] columns, Integer[] indexes, AlterOptions options) throws Exception;

	protected PreparedStatement prepareStatement(TableName tableName, ColumnInfo[] columns, Integer[] indexes, AlterOptions options) throws Exception {
		String sql = buildSql(tableName, columns, indexes, options);
		connection.log(sql, 3);
		connection.ensureConnected();
		return connection.connection.prepareStatement(sql);
	}

	/** Binds and adds every row of the table, sending a batch each options.batchSize rows (else batchSize) and at the end. */
	protected ResultInfo insertRows(PreparedStatement statement, TableSpec table, ColumnInfo[] columns, Integer[] indexes, AlterOptions options) throws Exception {
		List<Integer> parameters = new ArrayList<Integer>();
		for (int i = 0; i < indexes.length; i++) {
			if (indexes[i] != -1) {
				parameters.add(i);
			}
		}
		int size = options.batchSize > 0 ? options.batchSize : batchSize;
		ResultInfo result = new ResultInfo();
		int pending = 0;
		while (table.next()) {
			Object[] values = new Object[parameters.size()];
			int[] types = new int[values.length];
			for (int k = 0; k < values.length; k++) {
				int i = parameters.get(k);
				ColumnInfo column = columns[indexes[i]];
				types[k] = column.getDataType();
				values[k] = connection.convertValue(table.getObjectRange(i, types[k]), types[k], column.getPrecision());
			}
			addBatch(statement, values, types);
			if (++pending == size) {
				result.rowCount += flush(statement).rowCount;
				pending = 0;
			}
		}
		if (pending > 0) {
			result.rowCount += flush(statement).rowCount;
		}
		return result;
	}

	/** Sends the rows added; the number of rows they wrote. */
	protected ResultInfo flush(PreparedStatement statement) throws Exception {
		ResultInfo result = new ResultInfo();
		for (int count : statement.executeBatch()) {
			result.rowCount += count == Statement.SUCCESS_NO_INFO ? 1 : Math.max(count, 0);
		}
		return result;
	}

	/** Binds the values (a null as SQL NULL of its type) and adds them to the batch. */
	protected void addBatch(PreparedStatement statement, Object[] values, int[] types) throws Exception {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				statement.setNull(i + 1, types[i]);
			} else {
				statement.setObject(i + 1, values[i]);
			}
		}
		statement.addBatch();
	}
}
