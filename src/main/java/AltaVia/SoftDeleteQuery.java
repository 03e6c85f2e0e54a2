package AltaVia;

import java.sql.PreparedStatement;

class SoftDeleteQuery extends BatchQuery
{
  public SoftDeleteQuery( DataProvider provider, SyncSource source, int batchSize )
  {
    super( provider, source, batchSize );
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
  public BatchResult execute( RowValues rowValue, TableName tableName,
      ColumnInfo[] whereColumn, Integer[] columnIndexes, WriteOptions options )
      throws Exception
  {
    PreparedStatement pstmt = null;
    BatchResult rc = null;

    try
    {
      synchronized ( this.provider.getSyncLock() )
      {
        // Prepare the statement
        pstmt = prepare(
            tableName, whereColumn, columnIndexes, options );

        WriteOptions batchOptions = options.copy();

        // Apply the batch settings
        if ( batchOptions.batchSize < 0 )
          batchOptions.batchSize = 0;

        boolean originalAutoCommit = this.provider.isAutoCommit();
        try
        {
          // Start monitoring the batch operation
          SyncMonitor.begin( this.provider, false, options.operationId, this.source );

          try
          {
            // Apply the update operations
            this.provider.beforeUpdate( tableName, options );
            rc = executeBatch( pstmt, rowValue, whereColumn, columnIndexes, batchOptions );
          }
          finally
          {
            this.provider.afterUpdate( tableName, options );
          }

          // Monitor the completed operations
          SyncMonitor.complete( this.provider, false,
              options.operationId, this.source );
        }
        catch ( Exception e )
        {
          // Monitor the failed operations
          SyncMonitor.fail( this.provider, true,
              options.operationId, this.source, e );

          // rethrow any exception
          throw e;
        }
        finally
        {
          // Reset the auto-commit original value
          SyncMonitor.restoreAutoCommit( this.provider, originalAutoCommit );
        }
      }
    }
    finally
    {
      // Close the batch update statement as needed
      if ( pstmt != null )
      {
        pstmt.close();
      }
    }

    // Return the result construct
    if ( rc == null )
      rc = new BatchResult();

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
  protected String buildQuery( TableName tableName, ColumnInfo[] whereColumns,
      Integer[] columnIndexes, WriteOptions options )
      throws Exception
  {
    // Prepare the query condition
    Expression whereStmt = null;
    for ( int i = 0; i < whereColumns.length; i++ )
    {
      if ( columnIndexes[i].intValue() != -1 )
      {
        // Prepare the condition
        ColumnExpression columnNameExp = new ColumnExpression( whereColumns[
            columnIndexes[i].intValue()].getName() );
        ExpressionSource paramValueExp = new ExpressionSource(
            "@p" + ( i + 1 ) );
        if ( whereStmt == null )
        {
          // Build the statement condition
          whereStmt = new ComparisonExpression( columnNameExp, ComparisonOperator.EQUAL,
              paramValueExp );
        }
        else
        {
          // Build the statement condition
          whereStmt = new LogicalExpression( whereStmt, LogicalOperator.And,
              new ComparisonExpression( columnNameExp, ComparisonOperator.EQUAL,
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
      ColumnList p = new ColumnList();
      ExpressionSource paramValueExp = new ExpressionSource( LiteralType.BOOLEAN,
          StringUtils.asString(
            this.provider.formatLiteral(true, 16, 0) ) );
      p.add( 
          new ColumnExpression(
              "_cdatasync_deleted", paramValueExp ) );
      // Update the state
      stmt.setColumns( p );
      stmt.setWhere( whereStmt );
      
      // Return the query
      return this.provider.buildUpdate( stmt );
    }
    
    // Build the delete query statement
    DeleteStatement stmt = 
        new DeleteStatement( null );
    stmt.setTable( tableName );
    stmt.setWhere( whereStmt );
    
    // Return the query
    return this.provider.buildDelete( stmt );
  }
}
