package AltaVia;

/**
 * SqlTableUtil's steps under the names the copy backup (TableBackup2) calls them; copyRows is SqlTableUtil's own.
 */
final class TableBackupHelper extends SqlTableUtil {

	static void begin(JdbcProvider provider, boolean autoCommit, boolean transactionMode, LogWriter logger) throws Exception {
		beginTransaction(provider, autoCommit, transactionMode, logger);
	}

	static void commit(JdbcProvider provider, boolean autoCommit, boolean transactionMode, LogWriter logger) throws Exception {
		commitTransaction(provider, autoCommit, transactionMode, logger);
	}

	static void rollback(JdbcProvider provider, boolean autoCommit, boolean transactionMode, LogWriter logger, Exception error) throws Exception {
		rollbackTransaction(provider, autoCommit, transactionMode, logger, error);
	}

	static void setAutoCommit(JdbcProvider provider, boolean autoCommit) throws Exception {
		restoreAutoCommit(provider, autoCommit);
	}

	static void clearRows(JdbcProvider provider, TableName table) throws Exception {
		truncateTable(provider, table);
	}
}
