/*
 * Keeps a table recoverable by renaming it to its backup name and renaming it back later. The
 * state field from BackupStrategy orders the two calls: backupTable acts only in state 1 and moves
 * to 2 after the rename, and restoreTable acts only in state 2 and returns to 1. Each step runs in
 * a transaction opened with the stored mode, is rolled back and rethrown on any error, and
 * restores the provider's previous auto-commit setting in finally.
 */
package AltaVia;

/**
 * Implements temporary backup for tables.
 */
class TableBackup extends BackupStrategy {
	
	private boolean transactionMode;

	public TableBackup(JdbcProvider provider, boolean ignore, LogWriter logger) {
		super(provider, ignore, logger);
		// The ignore flag also selects the transaction mode passed to every begin, commit and
		// rollback call.
		transactionMode = ignore;
	}

	@Override
	public void backupTable(TableName tableName, AlterOptions settings) throws Exception {
		if (!isInState(1))
			return;
		
		TableName backupName = getBackupName(tableName);
		boolean oldAutoCommit = provider.getAutoCommit();
		try {
			SqlTableUtil.beginTransaction(provider, true, transactionMode, debugLog);
	
			// Drop old table backup
			try {
				// A failed drop of an earlier backup is only logged, and the rename still runs.
				SqlTableUtil.dropTable(provider, backupName);
			} catch (Exception e) {
				if (null != debugLog)
					debugLog.log(5, LogCategory.DEFAULT.forSource(provider.getName()), 
							() -> { return Messages.format("Unable to drop the table '{0}' for backup. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(e)}) ; } );
			}
			
			try {
				// Rename the old table
				SqlTableUtil.renameTable(provider, tableName, backupName);
				// The state changes right after the rename, before the commit.
				state = 2;
				
			} catch (Exception e) {
				if (null != debugLog)
					debugLog.log(2, LogCategory.DEFAULT.forSource(provider.getName()).withTag("[Insert Temporary Table Mode]"), 
							() -> {return Messages.format("Unable to rename the table '{0}' for backup. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(e)});} );
				throw e;
			}
			
			SqlTableUtil.commitTransaction(provider, true, transactionMode, debugLog);
		} catch (Exception e) {
			SqlTableUtil.rollbackTransaction(provider, true, transactionMode, debugLog, e);
			throw e;
		} finally {
			SqlTableUtil.restoreAutoCommit(provider, oldAutoCommit);
		}
	}

	@Override
	public void restoreTable(TableName tableName) throws Exception {
		if (!isInState(2))
			return;
		
		boolean oldAutoCommit = provider.getAutoCommit();
		try {
			SqlTableUtil.beginTransaction(provider, true, transactionMode, debugLog);
			try {
				// Unlike in backupTable, a failed drop here is rethrown, so the transaction rolls
				// back and the backup is never renamed.
				SqlTableUtil.dropTable(provider, tableName);
			} catch (Exception e) {
				if (null != debugLog) debugLog.log(5, LogCategory.DEFAULT.forSource(provider.getName()), 
						() -> { return Messages.format("Unable to drop the table '{0}' for restoration. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(e)}); } );
				throw e;
			}
			
			// Rename the backup table back to the original name
			TableName backupName = getBackupName(tableName);
			try { 
				SqlTableUtil.renameTable(provider, backupName, tableName);
				// Returning to state 1 lets a later backupTable run again.
				state = 1;
			} catch (Exception e) {
				if (null != debugLog) debugLog.log(2, LogCategory.DEFAULT.forSource(provider.getName()), 
						() -> { return Messages.format("Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(e)}); } );
				throw e;
			}
			
			SqlTableUtil.commitTransaction(provider, true, transactionMode, debugLog);
		} catch (Exception e) {
			SqlTableUtil.rollbackTransaction(provider, true, transactionMode, debugLog, e);
			throw e;
		} finally {
			SqlTableUtil.restoreAutoCommit(provider, oldAutoCommit);
		}
	}
}
