package AltaVia;

/**
 * Implements temporary backup for tables.
 */
class TableBackup extends BackupStrategy {
	
	private boolean temporaryMode;

	public TableBackup(JdbcProvider provider, boolean ignore, LogWriter logger) {
		super(provider, ignore, logger);
		temporaryMode = ignore;
	}

	@Override
	public void backupTable(TableName tableName, AlterOptions settings) throws Exception {
		if (!isInState(1))
			return;
		
		TableName backupName = getBackupName(tableName);
		boolean alreadyOpen = provider.getAutoCommit();
		try {
			SqlTableUtil.beginTransaction(provider, true, temporaryMode, debugLog);
	
			// Drop old table backup
			try {
				SqlTableUtil.dropTable(provider, backupName);
			} catch (Exception bUh) {
				if (null != debugLog)
					debugLog.log(5, LogCategory.DEFAULT.forSource(provider.getName()), 
							() -> { return Messages.format("Unable to drop the table '{0}' for backup. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(bUh)}) ; } );
			}
			
			try {
				// Rename the old table
				SqlTableUtil.renameTable(provider, tableName, backupName);
				state = 2;
				
			} catch (Exception bUh) {
				if (null != debugLog)
					debugLog.log(2, LogCategory.DEFAULT.forSource(provider.getName()).withTag("[Insert Temporary Table Mode]"), 
							() -> {return Messages.format("Unable to rename the table '{0}' for backup. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(bUh)});} );
				throw bUh;
			}
			
			SqlTableUtil.commitTransaction(provider, true, temporaryMode, debugLog);
		} catch (Exception bUh) {
			SqlTableUtil.rollbackTransaction(provider, true, temporaryMode, debugLog, bUh);
			throw bUh;
		} finally {
			SqlTableUtil.restoreAutoCommit(provider, alreadyOpen);
		}
	}

	@Override
	public void restoreTable(TableName tableName) throws Exception {
		if (!isInState(2))
			return;
		
		boolean alreadyOpen = provider.getAutoCommit();
		try {
			SqlTableUtil.beginTransaction(provider, true, temporaryMode, debugLog);
			try {
				SqlTableUtil.dropTable(provider, tableName);
			} catch (Exception bUh) {
				if (null != debugLog) debugLog.log(5, LogCategory.DEFAULT.forSource(provider.getName()), 
						() -> { return Messages.format("Unable to drop the table '{0}' for restoration. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(bUh)}); } );
				throw bUh;
			}
			
			// Rename the backup table back to the original name
			TableName backupName = getBackupName(tableName);
			try { 
				SqlTableUtil.renameTable(provider, backupName, tableName);
				state = 1;
			} catch (Exception bUh) {
				if (null != debugLog) debugLog.log(2, LogCategory.DEFAULT.forSource(provider.getName()), 
						() -> { return Messages.format("Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(bUh)}); } );
				throw bUh;
			}
			
			SqlTableUtil.commitTransaction(provider, true, temporaryMode, debugLog);
		} catch (Exception bUh) {
			SqlTableUtil.rollbackTransaction(provider, true, temporaryMode, debugLog, bUh);
			throw bUh;
		} finally {
			SqlTableUtil.restoreAutoCommit(provider, alreadyOpen);
		}
	}
}
