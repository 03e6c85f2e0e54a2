package AltaVia;

/**
 * Copies a table into a backup table and merges it back on restore, each step in its own transaction.
 */
class TableBackup2 extends TableBackup {
  private boolean transactionMode = false;
  /** The backup table made (the name the provider gave it). */
  private TableName backupTable;

  public TableBackup2(JdbcProvider jdbcProvider, boolean transactionMode, LogWriter debugLog) {
    super(jdbcProvider, transactionMode, debugLog);
    this.transactionMode = transactionMode;
  }

  @Override
  public void backupTable(TableName table, AlterOptions options) throws Exception {
    // Backup runs only in state 1. A second call after a successful backup does nothing.
    if (!isInState(1)) {
      return;
    }
    // The provider may create the backup under another name. The returned name replaces this one
    // and is the one restore uses.
    backupTable = getBackupName(table);

    // The auto-commit setting is saved here and restored in finally, whether or not the steps
    // fail.
    boolean orgAutoCommit = provider.getAutoCommit();
    try {
      // make sure auto commit is used
      SqlTableUtil.beginTransaction(provider, true, transactionMode, debugLog);

      // create backup table
      try {
        backupTable = provider.copyTableStructure(table, backupTable, true, options);
      } catch (Exception e) {
        if (debugLog != null) {
          debugLog.log(2, LogCategory.DEFAULT.forSource(provider.getPlatformName()),
            () -> Messages.format("Unable to create the backup table of the '{0}' for backup. Error: {1}",
              new Object[]{table.getName(), StringUtils.getMessage(e)}));
        }
        throw e;
      }

      //copy data to backup table
      try {
        SqlTableUtil.copyRows(provider, table, backupTable);
        // The state moves to 2 only after the rows are copied, which enables restore.
        state = 2;
      } catch (Exception e) {
        if (debugLog != null) {
          debugLog.log(2, LogCategory.DEFAULT.forSource(provider.getPlatformName()),
            () -> Messages.format("Unable to merge the original table '{0}' to the backup table for backup. Error: {1}",
              new Object[]{table.getName(), StringUtils.getMessage(e)}));
        }
        throw e;
      }

      // Commit if no exception or rollback
      SqlTableUtil.commitTransaction(provider, true, transactionMode, debugLog);
    } catch (Exception e) {
      // rollback
      SqlTableUtil.rollbackTransaction(provider, true, transactionMode, debugLog, e);

      // The error is rethrown after rollback so the caller sees the original failure.
      throw e;
    } finally {
      // restore auto commit setting
      SqlTableUtil.restoreAutoCommit(provider, orgAutoCommit);
    }
  }

  @Override
  public void restoreTable(TableName table) throws Exception {
    // Restore runs only after a backup has reached state 2.
    if (!isInState(2)) {
      return;
    }
    boolean orgAutoCommit = provider.getAutoCommit();
    try {
      // make sure auto commit is used
      SqlTableUtil.beginTransaction(provider, true, transactionMode, debugLog);

      // Delete rows from original table and prepare restoring
      try {
        // The original rows are removed first, so restore replaces the table's content rather than
        // merging into it.
        SqlTableUtil.truncateTable(provider, table);
      } catch (Exception e) {
        if (debugLog != null) {
          debugLog.log(2, LogCategory.DEFAULT.forSource(provider.getPlatformName()),
            () -> Messages.format("Unable to clear rows of the original table '{0}'. Error: {1}",
              new Object[]{table.getName(), StringUtils.getMessage(e)}));
        }
        throw e;
      }

      // Copy backup table to original table
      try {
        SqlTableUtil.copyRows(provider, backupTable, table);

        // Drop the backup table and set the state
        dropBackupTable(table);
        state = 1;
      } catch (Exception e) {
        if (debugLog != null) {
          debugLog.log(2, LogCategory.DEFAULT.forSource(provider.getPlatformName()),
            () -> Messages.format("Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}",
              new Object[]{table.getName(), StringUtils.getMessage(e)}));
        }
        throw e;
      }

      // Commit if no exception or rollback
      SqlTableUtil.commitTransaction(provider, true, transactionMode, debugLog);
    } catch (Exception e) {
      // rollback
      SqlTableUtil.rollbackTransaction(provider, true, transactionMode, debugLog, e);
      throw e;
    } finally {
      // restore auto commit setting
      SqlTableUtil.restoreAutoCommit(provider, orgAutoCommit);
    }
  }

  /** Drops the backup table made for the table. */
  private void dropBackupTable(TableName table) throws Exception {
    SqlTableUtil.dropTable(provider, backupTable);
  }
}
