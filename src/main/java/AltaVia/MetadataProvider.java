package AltaVia;

/**
 * Contract for table metadata of a connection: listing tables, looking up columns and checking
 * support, modifiability and existence by table name. Most lookups declare Exception, so callers
 * must handle failures of the underlying source.
 */
abstract class MetadataProvider {

  /**
   * Sets the catalog to use.
   *
   * @param catalog The catalog to use.
   */
  public abstract void setCatalog(String catalog);

  /**
   * List the tables.
   *
   * @param catalog The catalog.
   * @return The table names.
   * @throws Exception On error.
   */
  public abstract String[] listTables(String catalog) throws Exception;

  /**
   * Gets the columns for a given table.
   *
   * @param name The table name.
   * @return The columns for that table.
   */
  public abstract ColumnInfo[] getColumns(String catalog, String schema, String name) throws Exception;

  /**
   * Gets the given table.
   *
   * @param name         The table name.
   * @param forceRefresh Make a new request (do not use cached).
   * @return The table.
   */
  public abstract TableName getTable(TableName name, boolean forceRefresh) throws Exception;

  /**
   * Determines if the connection is connected.
   *
   * @return True for connected.
   */
  public abstract boolean isConnected();

  /**
   * Gets whether or not the given table is supported directly in this provider.
   *
   * @param table The table to check.
   * @param queryText The table state of the query.
   * @return <code>true</code> if the table is directly supported, <code>false</code> otherwise.
   * @throws Exception On error.
   */
  public abstract boolean isSupported(String table, AbstractTableState queryText) throws Exception;

  /**
   * Gets whether or not the given table is modifiable.
   *
   * @param table The table to check.
   * @param queryText The table state of the query.
   * @return <code>true</code> if the table is modifiable, <code>false</code> otherwise.
   * @throws Exception On error.
   */
  public abstract boolean isModifiable(String table, AbstractTableState queryText) throws Exception;

  /**
   * Gets whether or not the given table exists.
   *
   * @param table The table to check.
   * @return <code>true</code> if the table exists, <code>false</code> otherwise.
   * @throws Exception On error.
   */
  public abstract boolean exists(String table) throws Exception;

}
