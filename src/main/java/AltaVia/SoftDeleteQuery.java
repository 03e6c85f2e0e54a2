package AltaVia;

import java.sql.PreparedStatement;

/**
 * Deletes rows matching the key columns. With the SoftDelete flag it sets _cdatasync_deleted to
 * true instead.
 */
class SoftDeleteQuery extends TableInserter
{
  public SoftDeleteQuery( JdbcProvider provider, LogWriter logger, int batchSize )
  {
    super( provider, logger, batchSize );
  }

  /**
   * Executes the delete query as a batch.
   *
   * @param rowValue
   *          the row values bound to the statement parameters.
   * @param tableName
   *          the source table
   * @param whereColumn
   *          the columns used in prepared statement
   * @param columnIndexes
   *          the column indexes used for the statement parameters.
   * @throws Exception
   *           if any errors occur
   * */
  @Override
  public ResultInfo execute( TableSpec rowValue, TableName tableName,
      ColumnInfo[] whereColumn, Integer[] columnIndexes, AlterOptions options )
      throws Exception
  {
    PreparedStatement pstmt = null;
    ResultInfo rc = null;

    try
    {
      // Prepare, load, commit or rollback all run under the connection lock, so other users of the
      // connection cannot interleave with this transaction.
      synchronized ( this.connection.getLock() )
      {
        // Prepare the statement
        pstmt = prepareStatement(
            tableName, whereColumn, columnIndexes, options );

        // The copy keeps the caller's options unchanged when a negative batch size is clamped to
        // 0. The transaction calls still use the original options.
        AlterOptions batchOptions = options.copy();

        // Apply the batch settings
        if ( batchOptions.batchSize < 0 )
          batchOptions.batchSize = 0;

        // Saved before the transaction starts and restored in the finally block on both success
        // and failure.
        boolean originalAutoCommit = this.connection.getAutoCommit();
        try
        {
          // Start monitoring the batch operation
          SqlTableUtil.beginTransaction( this.connection, false, options.transactionMode, this.logger );

          try
          {
            // Apply the update operations
            this.connection.beginLoad( tableName, options );
            rc = insertRows( pstmt, rowValue, whereColumn, columnIndexes, batchOptions );
          }
          finally
          {
            // endLoad runs even when insertRows throws, and it runs before the rollback.
            this.connection.endLoad( tableName, options );
          }

          // Monitor the completed operations
          SqlTableUtil.commitTransaction( this.connection, false,
              options.transactionMode, this.logger );
        }
        catch ( Exception e )
        {
          // Monitor the failed operations
          SqlTableUtil.rollbackTransaction( this.connection, true,
              options.transactionMode, this.logger, e );

          // rethrow any exception
          throw e;
        }
        finally
        {
          // Reset the auto-commit original value
          SqlTableUtil.restoreAutoCommit( this.connection, originalAutoCommit );
        }
      }
    }
    finally
    {
      // Close the batch update statement as needed
      if ( pstmt != null )
      {
        // The statement is closed after the lock is released, including on failure.
        pstmt.close();
      }
    }

    // Return the result construct
    if ( rc == null )
      rc = new ResultInfo();

    return rc;
  }

  /**
   * Creates the delete query text. With soft deletion enabled the rows are
   * marked as deleted by an update instead.
   *
   * @param tableName
   *          the source table
   * @param whereColumns
   *          the columns used in prepared statement
   * @param columnIndexes
   *          the column indexes inside of <code>whereColumns</code>; -1
   *          skips the parameter.
   * @return the query text
   * @throws Exception
   *           if any error occur
   * */
  @Override
  protected String buildSql( TableName tableName, ColumnInfo[] whereColumns,
      Integer[] columnIndexes, AlterOptions options )
      throws Exception
  {
    // Prepare the query condition
    MappedExpression whereStmt = null;
    for ( int i = 0; i < whereColumns.length; i++ )
    {
      // Parameters are named by position i+1, so indexes [0,-1,2] produce @p1 and @p3 with a gap.
      // If every index is -1, whereStmt stays null.
      if ( columnIndexes[i].intValue() != -1 )
      {
        // Prepare the condition
        ColumnReference columnNameExp = new ColumnReference( null, whereColumns[
            columnIndexes[i].intValue()].getName() );
        ExpressionSource paramValueExp = new ExpressionSource(
            "@p" + ( i + 1 ) );
        // Conditions are joined with AND, nesting to the left in column order.
        if ( whereStmt == null )
        {
          // Build the statement condition
          whereStmt = new Comparison( columnNameExp, ComparisonOperator.EQUAL,
              paramValueExp );
        }
        else
        {
          // Build the statement condition
          whereStmt = new LogicalExpression( whereStmt, LogicalOperator.And,
              new Comparison( columnNameExp, ComparisonOperator.EQUAL,
                  paramValueExp ) );
        }
      }
    }
    
    // Add the soft delete statement
    if( StringUtils.contains(options.flags, 
        "SoftDelete", true) )
    {
      // Perform the soft deletion
      UpdateStatement stmt =
          new UpdateStatement( null );
      stmt.setTable( tableName );
      // Set the column value
      FieldList p = new FieldList();
      // The value true is rendered through the connection before it becomes the boolean literal.
      ExpressionSource paramValueExp = new ExpressionSource( LiteralType.BOOLEAN,
          StringUtils.asString(
            this.connection.convertValue(true, 16, 0) ) );
      p.add( 
          new ColumnAssignment(
              "_cdatasync_deleted", paramValueExp ) );
      // Update the state
      stmt.setColumns( p );
      // This uses the same condition as the delete, so the rows marked are exactly those a delete
      // would remove.
      stmt.setWhere( whereStmt );
      
      // Return the query
      return this.connection.toSql( stmt );
    }
    
    // Build the delete query statement
    DeleteStatement stmt = 
        new DeleteStatement( null );
    stmt.setTable( tableName );
    stmt.setWhere( whereStmt );
    
    // Return the query
    return this.connection.toSql( stmt );
  }
}
