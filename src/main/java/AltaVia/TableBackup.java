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
			TableMaintenance.begin(provider, true, temporaryMode, logger);
	
			// Drop old table backup
			try {
				TableMaintenance.dropTable(provider, backupName);
			} catch (Exception bUh) {
				if (null != logger)
					logger.log(5, LogCategory.DEFAULT.forSource(provider.getLogId()), 
							() -> { return Messages.format("Unable to drop the table '{0}' for backup. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(bUh)}) ; } );
			}
			
			try {
				// Rename the old table
				TableMaintenance.renameTable(provider, tableName, backupName);
				state = 2;
				
			} catch (Exception bUh) {
				if (null != logger)
					logger.log(2, LogCategory.DEFAULT.forSource(provider.getLogId()).withTag("[Insert Temporary Table Mode]"), 
							() -> {return Messages.format("Unable to rename the table '{0}' for backup. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(bUh)});} );
				throw bUh;
			}
			
			TableMaintenance.commit(provider, true, temporaryMode, logger);
		} catch (Exception bUh) {
			TableMaintenance.rollback(provider, true, temporaryMode, logger, bUh);
			throw bUh;
		} finally {
			TableMaintenance.restoreState(provider, alreadyOpen);
		}
	}

	@Override
	public void restoreTable(TableName tableName) throws Exception {
		if (!isInState(2))
			return;
		
		boolean alreadyOpen = provider.getAutoCommit();
		try {
			TableMaintenance.begin(provider, true, temporaryMode, logger);
			try {
				TableMaintenance.dropTable(provider, tableName);
			} catch (Exception bUh) {
				if (null != logger) logger.log(5, LogCategory.DEFAULT.forSource(provider.getLogId()), 
						() -> { return Messages.format("Unable to drop the table '{0}' for restoration. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(bUh)}); } );
				throw bUh;
			}
			
			// Rename the backup table back to the original name
			TableName backupName = getBackupName(tableName);
			try { 
				TableMaintenance.renameTable(provider, backupName, tableName);
				state = 1;
			} catch (Exception bUh) {
				if (null != logger) logger.log(2, LogCategory.DEFAULT.forSource(provider.getLogId()), 
						() -> { return Messages.format("Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", new Object[] {tableName.getName(), StringUtils.getMessage(bUh)}); } );
				throw bUh;
			}
			
			TableMaintenance.commit(provider, true, temporaryMode, logger);
		} catch (Exception bUh) {
			TableMaintenance.rollback(provider, true, temporaryMode, logger, bUh);
			throw bUh;
		} finally {
			TableMaintenance.restoreState(provider, alreadyOpen);
		}
	}
}
