/*
 * Loads rows into a target table in three steps, each in its own transaction and all under the
 * connection lock. It recreates a temporary table named after the target and inserts the rows into
 * it, through a prepared statement or through a bulk copy object when the connection provides one.
 * It then renames the temporary table onto the target or copies its rows across and drops it.
 * addBatch and flush are overridden so that in bulk copy mode rows are buffered in bulkRows and
 * written with one bulk write per flush. Each step rolls back and rethrows on failure and restores
 * the auto-commit setting it found.
 */
package AltaVia;

import java.sql.PreparedStatement;
import java.util.Vector;

/*
 * This class defines the behaviors for inserting data into the parent table in a two step method.
 * The first step inserts the data into a temporary table. The second step renames the
 * temporary table or copies its rows into the parent table.
 */
class TempTableBulkInserter extends TableInserter
{

	/**
	 * Rows buffered in bulk copy mode, one Vector of values per row; created lazily by addBatch
	 * and emptied by flush after each write.
	 */
	private Vector<Vector> bulkRows;

	public TempTableBulkInserter(JdbcProvider provider, LogWriter logger, int batchSize)
	{
		super(provider, logger, batchSize);
	}

	@Override
	public ResultInfo execute(TableSpec table, TableName tableName, ColumnInfo[] columns, Integer[] indexes, AlterOptions ps)
			throws Exception
	{
		PreparedStatement stmt = null;
		ResultInfo result = null;

		/*
		 * The prefix for generating the temporary table name.
		 */
		String tempTableNamePrefix = ps.tempTablePrefix;
		// A null or empty prefix falls back to the fixed default suffix.
		if (StringUtils.isNullOrEmpty(tempTableNamePrefix))
		{
			tempTableNamePrefix = "cdata_d_temp";
		}

		TableName tempTableName = null;
		/*
		 * Generate a temporary table name by using Table Schema (Optional) + Table Name + the prefix.
		 */
		String nameValue = (StringUtils.isNullOrEmpty(tableName.getSchema())) ? tableName.getName() + "_" + tempTableNamePrefix
				: tableName.getSchema() + "_" + tableName.getName() + "_" + tempTableNamePrefix;
		// The name is schema_table_prefix, or table_prefix when there is no schema, kept in the
		// target's catalog and schema; e.g. schema sales, table orders, prefix p gives
		// sales_orders_p.
		tempTableName = TableName.builder(tableName.getCatalog(), tableName.getSchema(), nameValue).build();

		try
		{
			if (logger != null)
			{
				logger
						.log(
								5,
								LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
								"Begin to transfer rows into the table {0}.",
								tableName.toQuotedString('[', ']'));
			}
			/*
			 * Protected by the synchronized block
			 */
			synchronized (connection.getLock())
			{
				/*
				 * Remember the auto-commit before process
				 */
				boolean oldAutoCommit = connection.getAutoCommit();
				// Step one commits the recreated temporary table on its own, so it exists before
				// any rows go into it.
				try
				{
					/* Prepare the create temp table in an independent transaction */
					SqlTableUtil.beginTransaction(connection, true, ps.transactionMode, logger);

					/*
					 * Drop the temporary table if it exists and create it again.
					 */
					tempTableName = this.prepareTempTable(tableName, tempTableName, columns, true, ps);
					SqlTableUtil.commitTransaction(connection, true, ps.transactionMode, logger);
				}
				catch (Exception err)
				{
					SqlTableUtil.rollbackTransaction(connection, true, ps.transactionMode, logger, err);
					throw err;
				}
				finally
				{
					// Restores the auto-commit value read just before this step, whether the step
					// succeeded or failed.
					SqlTableUtil.restoreAutoCommit(connection, oldAutoCommit);
				}

				/*
				 * Prepare the insert statement on the temporary table
				 */
				stmt = this.prepareStatement(tempTableName, columns, indexes, ps);

				/*
				 * Transfer rows into the temp table.
				 */
				AlterOptions tempSettings = ps.copy();
				// Negative batch sizes are clamped to zero on the settings returned by copy(), and
				// those settings are passed only to insertRows.
				if (tempSettings.batchSize < 0)
				{
					tempSettings.batchSize = 0;
				}
				/*
				 * Prepare the bulk insert if it is enabled
				 */
				this.bulkCopy = connection.createBulkCopy(ps.bulkMode, ps.bulkOptions);
				// createBulkCopy may return null, which keeps statement mode. addBatch and flush
				// check this field to pick their path, and it is reassigned on every execute call.
				if(this.bulkCopy != null)
				{
					this.bulkCopy.setDestinationTable(tempTableName);
					this.bulkCopy.setColumnMappings(SqlTableUtil.selectColumns(columns,indexes));
					if (logger != null)
					{
						logger.log(
								5,
								LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
								"Use the BulkCopy mode to insert data to temporary table {0}", this.bulkCopy.getDestinationName());
					}
				}
				
				// Re-read before each step so that each restore returns the setting seen just
				// before that step.
				oldAutoCommit = connection.getAutoCommit();
				try
				{
					SqlTableUtil.beginTransaction(connection, false, ps.transactionMode, logger);
					try
					{
						// beginLoad and endLoad bracket the row insert, and endLoad runs even when
						// insertRows throws.
						connection.beginLoad(tempTableName, ps);
						/*
						 * Process the row insertions into the temporary table.
						 */
						result = this.insertRows(stmt, table, columns, indexes, tempSettings);
					}
					finally
					{
						connection.endLoad(tempTableName, ps);
					}
					SqlTableUtil.commitTransaction(connection, false, ps.transactionMode, logger);
				}
				catch (Exception insertErr)
				{
					SqlTableUtil.rollbackTransaction(connection, true, ps.transactionMode, logger, insertErr);
					throw insertErr;
				}
				finally
				{
					SqlTableUtil.restoreAutoCommit(connection, oldAutoCommit);
				}

				// A null result is logged as zero rows.
				if (logger != null)
				{
					logger
							.log(
									5,
									LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
									"{0} row(s) is inserted into the temporary table {1}",
									(result == null) ? "0" : (result.rowCount + ""),
									tempTableName.toQuotedString('[', ']'));
				}
				/*
				 * Start to transfer data or just rename
				 */
				oldAutoCommit = connection.getAutoCommit();
				// Step three covers the rename or copy and the drop of the temporary table in one
				// transaction.
				try
				{
					SqlTableUtil.beginTransaction(connection, true, ps.transactionMode, logger);
					/* Replace the original table with the new table */
					this.transferTableRows(tempTableName, tableName, table.getColumns(), ps);

					if (logger != null)
					{
						logger
								.log(
										5,
										LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
										"{0} row(s) is inserted into the table {1}.",
										(result == null) ? "0" : (result.rowCount + ""),
										tableName.toQuotedString('[', ']'));

					}
					/*
					 * Drop temporary table here
					 */
					if (tempTableName != null)
					{
						// A failed drop is only logged at level 2 and does not fail the load,
						// because the transfer has already run by then.
						try
						{
							// After a rename, tableExists decides whether anything is left to
							// drop.
							if (SqlTableUtil.tableExists((DatabaseSession) connection, tempTableName))
							{
								SqlTableUtil.dropTable(connection, tempTableName);

							}
							if (logger != null)
							{
								logger.log(5, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
										"The temporary table {0} is deleted.", tempTableName.toQuotedString('[', ']'));

							}
						}
						catch (Exception dropErr)
						{
							// The lambda needs an effectively final variable, and tempTableName is
							// assigned more than once.
							final TableName rtName = tempTableName;
							if (logger != null)
							{
								// The supplier defers building the message until the logger uses
								// it.
								logger.log(2, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
										() -> Messages.format("Unable to delete the temporary table: {0}. Error: {1}",
												new Object[] { rtName.toQuotedString('[', ']'), StringUtils.getMessage(dropErr) }));
							}
						}
					}
					SqlTableUtil.commitTransaction(connection, true, ps.transactionMode, logger);
				}
				catch (Exception err)
				{
					SqlTableUtil.rollbackTransaction(connection, true, ps.transactionMode, logger, err);
					throw err;
				}
				finally
				{
					SqlTableUtil.restoreAutoCommit(connection, oldAutoCommit);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure from the three steps is logged and rethrown unchanged, and the finally
			// block still closes the statement.
			if (logger != null)
			{
				logger.log(5, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
						() -> "Unable to transfer rows. " + StringUtils.getMessage(ex));
			}
			throw ex;
		}
		finally
		{
			// stmt is still null if the failure came before prepareStatement.
			if (stmt != null)
			{
				stmt.close();
			}
		}

		/* Make sure the result is not null */
		if (result == null)
		{
			// Callers always get a non-null result, even when insertRows returned null.
			result = new ResultInfo();
		}
		return result;
	}

	@Override
	protected String buildSql(TableName tableName, ColumnInfo[] columns, Integer[] indexes, AlterOptions settings)
			throws Exception
	{
		FieldList values = new FieldList();
		for (int i = 0; i < columns.length; i++)
		{
			if (indexes[i].intValue() != -1)
			{
				values.add(new ColumnAssignment(columns[indexes[i].intValue()].getName(), new ExpressionSource("@p" + (i + 1))));
			}
		}
		InsertStatement insert = new InsertStatement(null);
		insert.setTable(tableName);
		insert.setValues(values);

		// The connection renders the statement model into its own SQL text.
		return this.connection.toSql(insert);
	}

	@Override
	protected ResultInfo flush(PreparedStatement stmt) throws Exception
	{
		// Without a bulk copy object this is an ordinary statement batch flush.
		if(this.bulkCopy == null)
		{
			return super.flush(stmt);
		}
		else
		{
			ResultInfo result = new ResultInfo();
			if(bulkRows != null && bulkRows.size() > 0)
			{
				// Buffered rows are wrapped as a table whose columns are the bulk copy's column
				// mappings, so each row's values must follow that order.
				TableSpec table = new TableBuilder(this.connection.context,null).withRows(this.bulkCopy.getColumnMappings(), bulkRows).build();
				TableDataReader dataReader = new TableDataReader(table,this.connection.context);
				this.bulkCopy.writeToServer(dataReader);
				// The reported count is the number of buffered rows sent. An empty or missing
				// buffer returns a fresh result with no write.
				result.rowCount = bulkRows.size();
				
				bulkRows.clear();
			}
			return result;
		}
	}

	@Override
	protected void addBatch(PreparedStatement stmt, Object[] values, int[] actualTypes) throws Exception
	{
		if(this.bulkCopy == null)
		{
			super.addBatch(stmt, values, actualTypes);
		}
		else
		{
			// In bulk mode each value array is copied element by element into a new row Vector,
			// and actualTypes is ignored.
			if(this.bulkRows == null)
			{
				this.bulkRows = new Vector<Vector>();
			}
			
			Vector currentRow = new Vector();
			for(int i=0; i< values.length; i++)
			{
				currentRow.add(values[i]);
			}
			
			this.bulkRows.add(currentRow);
		}
	}

	/**
	 * With removeExisting set, an existing temporary table is dropped first. A failed drop is
	 * logged and creation is still tried. The name returned is the one reported by
	 * copyTableStructure when that path runs, so it may differ from the name requested.
	 */
	private TableName prepareTempTable(TableName originalTable, TableName tempTable, ColumnInfo[] tableFields,
			boolean removeExisting, AlterOptions ps) throws Exception
	{
		if (removeExisting)
		{
			try
			{
				if (SqlTableUtil.tableExists((DatabaseSession) connection, tempTable))
				{
					SqlTableUtil.dropTable(connection, tempTable);
				}
				// Logged after the existence check even when there was no table to drop.
				if (logger != null)
				{
					logger.log(5, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
							"The temporary table {0} was dropped.", tempTable.toQuotedString('[', ']'));
				}
			}
			catch (Exception err)
			{
				/* The drop failed; only log it and go on. */
				if (logger != null)
				{
					logger.log(2, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
							"Unable to drop the temporary table {0}.", tempTable.toQuotedString('[', ']'));
				}
			}
		}

		TableName tempTableName = tempTable;
		/*
		 * If the table creation clause is available use the DDL script
		 */
		if (this.schemaManager.capabilities.copyTableSupported && (!ps.hasFlag(1) || !ps.hasOption(1)))
		{
			tempTableName = this.connection.copyTableStructure(originalTable, tempTable, true, ps);
		}
		else
		{
			this.schemaManager.createTable(tempTable, tableFields, ps);
		}
		if (logger != null)
		{
			logger.log(5, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
					"The temporary table {0} was created.", tempTableName.toQuotedString('[', ']'));
		}
		return tempTableName;
	}

	/**
	 * A target with no readable columns, missing or unreadable, gets the temporary table renamed
	 * onto it. An existing target is dropped and replaced by the rename when flag 1 and option 1
	 * are set, truncated when flag 2 and mode 1 are set, and otherwise kept. When the target is
	 * kept or truncated, its columns are aligned if flag 1 is set and then all temporary rows are
	 * copied in.
	 */
	private void transferTableRows(TableName tempTable, TableName targetTable, ColumnInfo[] columns, AlterOptions settings)
			throws Exception
	{
		ColumnInfo[] targetColumns = null;
		boolean doRename = true;
		try
		{
			targetColumns = this.connection.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
		}
		catch (Exception ignored)
		{
			targetColumns = null;
		}

		doRename = (targetColumns == null || targetColumns.length <= 0);
		if (!doRename)
		{
			if (settings.hasFlag(1) && settings.hasOption(1))
			{
				SqlTableUtil.dropTable(this.connection, targetTable);
				doRename = true;
				if (this.logger != null)
				{
					this.logger.log(5, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"), "Drop table {0}",	targetTable.toQuotedString('[', ']'));
				}
			}
			else if (settings.hasFlag(2) && settings.hasMode(1))
			{
				SqlTableUtil.truncateTable(this.connection, targetTable);
				doRename = false;
				if (this.logger != null)
				{
					this.logger.log(5, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
							"Truncate table {0}", targetTable.toQuotedString('[', ']'));
				}
			}
		}
		if (!doRename)
		{
			/* Ensure the table columns */
			if (settings.hasFlag(1))
			{
				// targetColumns here is the list read before any truncate, and alignColumns
				// compares it with the source columns.
				this.schemaManager.alignColumns(targetTable, columns, targetColumns, settings);
			}

			if (this.logger != null)
			{
				this.logger
						.log(
								5,
								LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
								"Ensure the schema for the table {0}",
								targetTable.toQuotedString('[', ']'));
			}
			/*
			 * If the parent table exists, copy all rows into the parent table.
			 */
			SqlTableUtil.copyRows(this.connection, tempTable, targetTable);

			if (this.logger != null)
			{
				this.logger.log(5, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
						"Copy table rows from table {0} to {1}", tempTable.toQuotedString('[', ']'), targetTable.toQuotedString('[', ']'));
			}

		}
		else
		{
			SqlTableUtil.renameTable(this.connection, tempTable, targetTable);
			if (this.logger != null)
			{
				this.logger.log(5, LogCategory.DEFAULT.forSource(connection.getName()).withTag("[Insert Temporary Table Mode]"),
						"Rename table {0} to {1}", tempTable.toQuotedString('[', ']'), targetTable.toQuotedString('[', ']'));
			}
		}
	}
}
