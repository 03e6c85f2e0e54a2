/*
 * Inserts rows into a table in one of two ways. If the connection yields no bulk copy object, the
 * base class's prepared-statement batching is used. Otherwise each row is buffered in memory and
 * the whole buffer goes to the bulk copy on each flush. execute drives the load: it prepares the
 * statement, picks the mode, wraps insertRows in a transaction and in beginLoad/endLoad, then
 * restores auto-commit. addBatch and flush are the hooks insertRows calls; they share pendingRows
 * and bulkCopy, and whether bulkCopy is null decides which path both take.
 */
package AltaVia;

import java.sql.PreparedStatement;
import java.util.Vector;

class BulkInsertStatement extends TableInserter {

    /**
     * Rows waiting for the next bulk flush, each a Vector of column values in the order addBatch
     * received them; created on first use and cleared after every successful write.
     */
    private Vector<Vector> pendingRows;

    public BulkInsertStatement(JdbcProvider provider, LogWriter logger, int batchSize) {
        super(provider, logger, batchSize);
    }

    @Override
    public ResultInfo execute( TableSpec tblin, TableName tbl, ColumnInfo[] cols, Integer[] colmap, AlterOptions settings)
            throws Exception {
        ResultInfo result = null;
        PreparedStatement ps = null;
        try {
            synchronized (connection.getLock())
            {
                ps = prepareStatement(tbl, cols, colmap, settings);

                // The batch size is clamped on a copy, so a negative value reaches insertRows as 0
                // while the caller's settings object keeps its own value.
                final AlterOptions batchOptions = settings.copy();
                if (batchOptions.batchSize < 0) {
                    batchOptions.batchSize = 0;
                }

                // a non-null bulk copy switches the statement into bulk insert mode
                bulkCopy = connection.createBulkCopy(settings.bulkMode, settings.bulkOptions);
                if ( bulkCopy != null )
                {
                    bulkCopy.setDestinationTable(tbl);
                    bulkCopy.setColumnMappings(SqlTableUtil.selectColumns(cols, colmap));
                    if ( logger != null )
                        logger.log(5, LogCategory.DEFAULT.forSource(connection.getName())
                                .withTag("[Insert Mode]"), "Use the BulkCopy mode to insert data to table {0}", bulkCopy.getDestinationName());
                }

                // Saved before the transaction starts so the finally block can return the
                // connection to the same auto-commit state, whether the load commits or fails.
                boolean autoCommit = connection.getAutoCommit();
                try {
                    SqlTableUtil.beginTransaction(connection, false, settings.transactionMode, logger);
                    try {
                        connection.beginLoad(tbl, settings);
                        result = insertRows(ps, tblin, cols, colmap, batchOptions);
                    } finally {
                        // endLoad runs even when insertRows throws, so the load bracket is closed
                        // before the rollback below.
                        connection.endLoad(tbl, settings);
                    }
                    SqlTableUtil.commitTransaction(connection, false, settings.transactionMode, logger);
                } catch (Exception e) {
                    SqlTableUtil.rollbackTransaction(connection, true, settings.transactionMode, logger, e);
                    throw e;
                } finally {
                    SqlTableUtil.restoreAutoCommit(connection, autoCommit);
                }
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        // Callers always receive a ResultInfo; an empty one is returned when insertRows produced
        // none.
        if (result == null) {
            result = new ResultInfo();
        }
        return result;
    }

    @Override
    protected String buildSql(TableName tbl, ColumnInfo[] cols, Integer[] colmap,
            AlterOptions settings) throws Exception {
        FieldList values = new FieldList();

        for (int i = 0; i < cols.length; i++) {
            if (colmap[i] != -1)
                values.add(new ColumnAssignment(cols[colmap[i].intValue()].getName(), new ExpressionSource("@p" + (i + 1))));
        }
        InsertStatement insert = new InsertStatement(null);
        insert.setTable(tbl);
        insert.setValues(values);
        return connection.toSql(insert);
    }

    @Override
    protected ResultInfo flush(PreparedStatement ps) throws Exception {
        if (bulkCopy == null) {
            return super.flush(ps);
        } else {

            ResultInfo result = new ResultInfo();
            // With nothing buffered no write happens and a fresh ResultInfo with no row count set
            // is returned.
            if ((pendingRows != null) && (pendingRows.size() > 0)) {
                TableSpec tbl = new TableBuilder(connection.context, null).withRows(bulkCopy.getColumnMappings(), pendingRows).build();
                TableDataReader dataProvider = new TableDataReader(tbl, connection.context);
                bulkCopy.writeToServer(dataProvider);
                // The count is taken before clear(); if writeToServer throws, the rows stay
                // buffered and no count is recorded.
                result.rowCount = pendingRows.size();
                pendingRows.clear();
            }
            return result;
        }
    }

    @Override
    protected void addBatch(PreparedStatement ps, Object[] values, int[] types) throws Exception {
        if (bulkCopy == null) {
            super.addBatch(ps, values, types);
        } else {
            // in bulk mode the rows are buffered and written on flush
            if (pendingRows == null) {
                pendingRows = new Vector<Vector>();
            }
            // Values are copied into a new Vector, so the buffered row does not share the caller's
            // array; the types argument plays no part on this path.
            Vector columns = new Vector();
            for (int i = 0; i < values.length; i++) {
                columns.add(values[i]);
            }
            pendingRows.add(columns);
        }
    }

}
