package AltaVia;

/**
 * SqlTableUtil's transaction steps under the names the rename backup (TableBackup) calls them; its table statements
 * (dropTable, renameTable) are SqlTableUtil's own.
 */
final class TableMaintenance extends SqlTableUtil {

	static void begin(JdbcProvider provider, boolean autoCommit, boolean transactionMode, LogWriter logger) throws Exception {
		beginTransaction(provider, autoCommit, transactionMode, logger);
	}

	static void commit(JdbcProvider provider, boolean autoCommit, boolean transactionMode, LogWriter logger) throws Exception {
		commitTransaction(provider, autoCommit, transactionMode, logger);
	}

	static void rollback(JdbcProvider provider, boolean autoCommit, boolean transactionMode, LogWriter logger, Exception error) throws Exception {
		rollbackTransaction(provider, autoCommit, transactionMode, logger, error);
	}

	static void restoreState(JdbcProvider provider, boolean autoCommit) throws Exception {
		restoreAutoCommit(provider, autoCommit);
	}
}
