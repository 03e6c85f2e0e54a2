package AltaVia;

/**
 * How a table is backed up before a load and put back when the load fails: by renaming it (TableBackup) or by
 * copying its rows (TableBackup2). The state says which step may run: 1 the table is as it was (backupTable
 * runs), 2 it is backed up (restoreTable runs).
 */
abstract class BackupStrategy {
	protected final JdbcProvider provider;
	protected final LogWriter debugLog;
	protected int state = 1;

	/** ignore: whether the steps run in transaction mode (see SqlTableUtil). */
	protected BackupStrategy(JdbcProvider provider, boolean ignore, LogWriter logger) {
		this.provider = provider;
		this.debugLog = logger;
	}

	public abstract void backupTable(TableName tableName, AlterOptions settings) throws Exception;

	public abstract void restoreTable(TableName tableName) throws Exception;

	protected boolean isInState(int state) {
		return this.state == state;
	}

	/** The table the backup of the table is kept in: its name with _cdata_backup, beside it. */
	protected TableName getBackupName(TableName tableName) {
		return TableName.builder(tableName.getCatalog(), tableName.getSchema(), tableName.getName() + "_cdata_backup").build();
	}
}
