package AltaVia;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * The steps the table writers take on a provider's connection: a step's transaction (begin, commit, roll back, and
 * the auto-commit put back after), and the table statements (exists, drop, empty, rename, copy rows).
 * <p>
 * A step that runs with autoCommit true commits each statement (DDL, and what must not be undone with the rows); a
 * step with autoCommit false runs in one transaction when the transaction mode is on, else statement by statement.
 */
public class SqlTableUtil {

	protected SqlTableUtil() {
	}

	private static Connection connection(JdbcProvider provider) throws Exception {
		provider.ensureConnected();
		return provider.connection;
	}

	public static void beginTransaction(JdbcProvider provider, boolean autoCommit, boolean transactionMode, LogWriter logger) throws Exception {
		connection(provider).setAutoCommit(autoCommit || !transactionMode);
	}

	public static void commitTransaction(JdbcProvider provider, boolean autoCommit, boolean transactionMode, LogWriter logger) throws Exception {
		if (!connection(provider).getAutoCommit()) {
			connection(provider).commit();
		}
	}

	/** Undoes the step's transaction, if it has one, after the error (which is logged). */
	public static void rollbackTransaction(JdbcProvider provider, boolean autoCommit, boolean transactionMode, LogWriter logger, Exception error) throws Exception {
		if (logger != null) {
			logger.log(2, LogCategory.DEFAULT.forSource(provider.getName()), "The step failed: {0}", StringUtils.getMessage(error));
		}
		if (!connection(provider).getAutoCommit()) {
			connection(provider).rollback();
		}
	}

	public static void restoreAutoCommit(JdbcProvider provider, boolean autoCommit) throws Exception {
		connection(provider).setAutoCommit(autoCommit);
	}

	public static boolean tableExists(DatabaseSession session, TableName table) throws Exception {
		return session.getTables(table.getCatalog(), table.getSchema(), table.getName()).length > 0;
	}

	public static void dropTable(JdbcProvider provider, TableName table) throws Exception {
		run(provider, "DROP TABLE " + provider.getQualifiedTableName(table));
	}

	/** Deletes every row of the table. */
	public static void truncateTable(JdbcProvider provider, TableName table) throws Exception {
		run(provider, "DELETE FROM " + provider.getQualifiedTableName(table));
	}

	/** Renames the table, as the provider writes a rename. */
	public static void renameTable(JdbcProvider provider, TableName from, TableName to) throws Exception {
		provider.execute(new QueryCommand(new QueryText(new RenameTableNode(from, new TableRef(to, null))), 1), null, 0);
	}

	/** Inserts the rows of one table into another with the same columns. */
	public static void copyRows(JdbcProvider provider, TableName from, TableName to) throws Exception {
		run(provider, "INSERT INTO " + provider.getQualifiedTableName(to) + " SELECT * FROM " + provider.getQualifiedTableName(from));
	}

	/** The columns the parameters are bound to: columns[indexes[i]] for each index that is not -1. */
	public static ColumnInfo[] selectColumns(ColumnInfo[] columns, Integer[] indexes) {
		List<ColumnInfo> selected = new ArrayList<ColumnInfo>();
		for (Integer index : indexes) {
			if (index != -1) {
				selected.add(columns[index]);
			}
		}
		return selected.toArray(new ColumnInfo[0]);
	}

	private static void run(JdbcProvider provider, String sql) throws Exception {
		provider.execute(new QueryCommand(QueryText.of(sql), 1), null, 0);
	}
}
