package AltaVia;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * The base of the providers that reach a database through JDBC: the connection's properties, the JDBC connection,
 * how result columns are described and values read, and the list of the database's types.
 */
public abstract class JdbcProvider {
  /** The properties of the connection the provider serves. */
  protected ConnectionSettings connectionProperties;
  /** The open JDBC connection. */
  protected Connection connection;

  public JdbcProvider(ConnectionSettings connectionProperties) {
    this.connectionProperties = connectionProperties;
  }

  /** The types the database offers, as TypeInfoEntry objects. */
  protected abstract Vector loadTypes() throws SQLException;

  /** The columns of a result, each with its table from the mapping when one is given for every column. */
  public List<ColumnDescriptor> describeColumns(ResultSet rs, QueryMapping mapping) throws Exception {
    return DbQueryResultSet.buildColumns(rs, mapping);
  }

  /** The value of the (0-based) column of the result's current row, as the driver gives it for the type asked. */
  public Object getValue(ResultSet rs, int column, int sqlType) throws Exception {
    return rs.getObject(column + 1);
  }

  /** Writes a message, with {n} placeholders filled from args, to the connection's log when it has one. */
  public void log(int level, String message, Object[] args) {
    LogWriter logger = connectionProperties == null ? null : connectionProperties.getLogger();
    if (logger != null) {
      logger.write(level, LogCategory.DEFAULT, message, args);
    }
  }

  /** The table the (0-based) result column comes from, as the query's mapping gives it. */
  public static TableName findTableName(QueryMapping mapping, int column) {
    return mapping.getColumns().get(column);
  }

  /** Drops the schema, which must be empty (RESTRICT); it gives no rows. */
  public TableSpec dropSchema(String schema, ExecutionContext context, AlterOptions options) throws Exception {
    String quote = connection.getMetaData().getIdentifierQuoteString().trim();
    String name = quote.isEmpty() ? schema : quote + schema.replace(quote, quote + quote) + quote;
    try (java.sql.Statement st = connection.createStatement()) {
      st.execute("DROP SCHEMA " + name + " RESTRICT");
    }
    return null;
  }
}
