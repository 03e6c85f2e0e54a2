package AltaVia;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The base of the providers that reach a database through JDBC: the connection's properties, the JDBC connection
 * opened from them, the database's catalogs, schemas, tables, columns and keys, how values are converted and read,
 * the database's types, and the statements that copy and merge tables. A provider for one database overrides the
 * hooks that differ (URL, types, names); ConnectionFactory picks the provider for a driver class.
 */
public abstract class JdbcProvider implements ConnectionSource, DatabaseSession {
  /** The properties of the connection the provider serves. */
  protected ConnectionSettings connectionProperties;
  /** The open JDBC connection; null until ensureConnected. */
  protected Connection connection;
  /** What the database offers (getSettings). */
  protected ProviderSettings settings;
  /** The SQL dialect of the driver the connection was opened with (loadDriver). */
  protected DriverProvider sqlGenerator;
  /** The rewriter of the queries written for the database (createDialect). */
  protected SqlTransformer sqlDialect;
  /** How the database quotes and stores identifiers (getIdentifierInfo). */
  protected SqlDialectHelper dialectHelper;
  /** Told of each query written for the database; null when nobody listens. */
  protected QueryListener queryListener;
  /** How metadata filters are read. */
  protected MetadataOptions metadataOptions;
  /** The type TIMESTAMP columns are read as by readValue; OTHER reads the driver's own object. */
  protected int timestampMapping = Types.OTHER;
  /** True when TIMESTAMP values read are moved from the TimeZone property's zone to the JVM's (convertTimestamp). */
  protected boolean adjustTimestamps;
  /** The parts formatTableName(table, nameFormat) writes: 0 the name, 1 schema and name, 2 catalog, schema and name. */
  protected int nameFormat;
  /** The driver class the caller asked for when a pooling connection string named the provider's driver instead. */
  protected String driverName;
  /** What a bulk copy's rows are read with; null while no provider hands one in. */
  protected ProviderContext context;
  /** The lock the table writers hold while they write through the connection. */
  private final Object lock = new Object();
  /**
   * Raw list of TypeInfoEntry, loaded on first findType and cleared by refresh.
   */
  private Vector types;
  /**
   * Starts empty so getConnectionProperty works before connecting; filled only when a
   * connectionstring is given, and refresh keeps it.
   */
  private Hashtable urlProperties = new Hashtable();

  public JdbcProvider(ConnectionSettings connectionProperties) {
    this.connectionProperties = connectionProperties;
    this.metadataOptions = new MetadataOptions(connectionProperties);
  }

  // ---------------------------------------------------------------- connection

  /** Opens the connection: from the connectionstring property (a JDBC URL) when set, else from buildConnectionUrl. */
  public void ensureConnected() throws Exception {
    // Calling again while open does nothing; after close the connection is null, so this reopens
    // it.
    if (connection != null) {
      return;
    }
    // Names are lower-cased with Locale.ROOT so the lookups below match whatever case the caller
    // used, under any default locale; names differing only in case collapse, and the last read
    // wins.
    HashMap<String, String> properties = new HashMap<String, String>();
    for (String name : connectionProperties.getNames()) {
      properties.put(name.toLowerCase(Locale.ROOT), connectionProperties.getProperty(name));
    }
    // A connection string wins over every other property; the required properties are checked only
    // when it is absent.
    String url = properties.get("connectionstring");
    if (StringUtils.isNullOrEmpty(url)) {
      // These names are compared against lower-cased keys, so they must be lower case to be found.
      for (String required : getSettings().requiredProperties) {
        if (StringUtils.isNullOrEmpty(properties.get(required))) {
          throw new MetadataException(getPlatformName(), Messages.format("You must provide a value for {0}.", required));
        }
      }
      url = buildConnectionUrl(properties);
    } else {
      // Only this branch reads the URL's own properties, so getConnectionProperty falls back to
      // them only for a connection string.
      urlProperties = parseConnectionUrl(url);
    }
    DriverProvider driver = loadDriver(url, properties.get("user"), properties);
    Properties info = new Properties();
    // Only user and password go to the driver as Properties; any other setting reaches it only
    // through the URL.
    for (String name : new String[] { "user", "password" }) {
      if (properties.get(name) != null) {
        info.setProperty(name, properties.get(name));
      }
    }
    log(StringUtils.format("Connecting {0} with the driver {1}", StringUtils.defaultIfEmpty(driverName, getPlatformName()),
        StringUtils.defaultIfEmpty(driver.getDriverClassName(), "DriverManager finds for the URL")), 3);
    // The connection is stored before getIdentifierInfo runs: that calls ensureConnected, which
    // returns early only once connection is non-null. If connect throws, connection stays null and
    // the next call tries again.
    connection = driver.connect(url, info);
    sqlGenerator = driver;
    sqlDialect = createDialect();
    driver.setDialect(sqlDialect);
    driver.setLenientConversion(StringUtils.parseBoolean(getConnectionProperty("lenientconversion"), false));
    getIdentifierInfo();
    // Decided after connecting; a timezone given only inside the connection string's URL counts
    // too.
    adjustTimestamps = !StringUtils.isNullOrEmpty(getConnectionProperty("timezone"));
  }

  @Override
  public void open() throws Exception {
    ensureConnected();
  }

  @Override
  public void close() throws Exception {
    if (connection != null) {
      // The finally clears the field even when close throws, so the next ensureConnected opens a
      // new connection.
      try {
        connection.close();
      } finally {
        connection = null;
      }
    }
  }

  /** Forgets what was read from the database (settings, types, identifier rules), to be read again. */
  public void refresh() throws Exception {
    // The connection stays open and sqlGenerator is kept; only what is read lazily is read again
    // on next use.
    settings = null;
    types = null;
    dialectHelper = null;
  }

  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }

  /** The driver the URL is opened with; by default the one DriverManager finds for the URL. */
  protected DriverProvider loadDriver(String url, String user, HashMap<String, String> properties) throws Exception {
    return DriverProvider.forClassName(null);
  }

  /** The JDBC URL built from the connection's properties (lower-case names); by default the url property. */
  protected String buildConnectionUrl(HashMap<String, String> properties) throws Exception {
    // Keys are lower case here, so "url" matches URL, Url and so on from the caller.
    String url = properties.get("url");
    if (StringUtils.isNullOrEmpty(url)) {
      throw new MetadataException(getPlatformName(), "You must provide a connection string or a URL to connect.");
    }
    return url;
  }

  /** The properties a JDBC URL of the provider holds, e.g. {file=db} for an embedded database's URL. */
  protected Hashtable parseConnectionUrl(String url) throws Exception {
    return new Hashtable();
  }

  /** The URL without the first of the prefixes it starts with (case ignored). */
  protected String stripPrefix(String url, String[] prefixes) {
    // The first matching prefix wins, so a longer prefix must come before a shorter one it starts
    // with.
    for (String prefix : prefixes) {
      if (StringUtils.startsWith(url, prefix, true)) {
        return url.substring(prefix.length());
      }
    }
    return url;
  }

  /** A connection property, else the property of that name the connection string's URL holds. */
  public String getConnectionProperty(String name) {
    // A connection property always wins; the URL's properties are searched by name with case
    // ignored.
    String value = connectionProperties.getProperty(name);
    if (value == null) {
      for (Object key : urlProperties.keySet()) {
        if (String.valueOf(key).equalsIgnoreCase(name)) {
          return String.valueOf(urlProperties.get(key));
        }
      }
    }
    return value;
  }

  public Locale getLocale() {
    return connectionProperties.getLocale();
  }

  /** The name the provider's log lines carry: the driver class the caller asked for, else the database product. */
  public String getName() {
    return StringUtils.defaultIfEmpty(driverName, getPlatformName());
  }

  /** The lock held while rows are written through the connection. */
  public Object getLock() {
    return lock;
  }

  public boolean getAutoCommit() throws Exception {
    ensureConnected();
    return connection.getAutoCommit();
  }

  /** Before rows are written to the table; a database that must prepare a table for writing (e.g. its identity column) overrides it. */
  public void beginLoad(TableName table, AlterOptions options) throws Exception {
  }

  /** After rows are written to the table, even when writing failed. */
  public void endLoad(TableName table, AlterOptions options) throws Exception {
  }

  /** The database's own bulk loader for the bulk mode and its options; null when rows go in JDBC batches (no JDBC provider has one). */
  public BulkCopy createBulkCopy(boolean bulkMode, String bulkOptions) throws Exception {
    return null;
  }

  // ---------------------------------------------------------------- what the database is

  /** What the database offers, built once by createSettings. */
  public ProviderSettings getSettings() {
    if (settings == null) {
      settings = createSettings();
    }
    return settings;
  }

  protected ProviderSettings createSettings() {
    return new ProviderSettings();
  }

  /** The name of the database product; the driver's name for it once connected. */
  public String getPlatformName() {
    try {
      // Before connecting this is the class's simple name and afterwards the product name, so
      // messages built from it differ before and after connecting.
      return connection == null ? getClass().getSimpleName() : connection.getMetaData().getDatabaseProductName();
    } catch (SQLException e) {
      return getClass().getSimpleName();
    }
  }

  /** The rewriter of the queries written for the database. */
  protected SqlTransformer createDialect() {
    return new SqlTransformer(this, false, false);
  }

  /**
   * How the database quotes identifiers, read from the driver, and the case it stores unquoted ones in: the
   * StoresUpperCaseIdentifiers and StoresLowerCaseIdentifiers properties, else what the driver says.
   */
  public SqlDialectHelper getIdentifierInfo() throws Exception {
    if (dialectHelper == null) {
      ensureConnected();
      DatabaseMetaData meta = connection.getMetaData();
      String quote = meta.getIdentifierQuoteString();
      // JDBC gives a space when the database has no identifier quoting; a blank or missing quote
      // string falls back to the double quote.
      dialectHelper = new SqlDialectHelper(quote == null || quote.trim().isEmpty() ? "\"" : quote.trim());
      // The connection property, when set, overrides what the driver reports.
      dialectHelper.setStoresUpperCaseIdentifiers(StringUtils.parseBoolean(getConnectionProperty("storesuppercaseidentifiers"), meta.storesUpperCaseIdentifiers()));
      dialectHelper.setStoresLowerCaseIdentifiers(StringUtils.parseBoolean(getConnectionProperty("storeslowercaseidentifiers"), meta.storesLowerCaseIdentifiers()));
    }
    return dialectHelper;
  }

  /** The types the database offers, as TypeInfoEntry objects; by default those the driver lists. */
  protected Vector loadTypes() throws SQLException {
    Vector list = new Vector();
    try (ResultSet rs = connection.getMetaData().getTypeInfo()) {
      while (rs.next()) {
        TypeInfoEntry entry = new TypeInfoEntry();
        entry.typeName = rs.getString("TYPE_NAME");
        entry.dataType = rs.getInt("DATA_TYPE");
        entry.columnSize = rs.getInt("PRECISION");
        entry.createParams = rs.getString("CREATE_PARAMS");
        // E.g. DECIMAL with CREATE_PARAMS "precision,scale" gives "DECIMAL({0}, {1})", VARCHAR
        // with "length" gives "VARCHAR({0})", and a type with none keeps its bare name.
        entry.createFormat = StringUtils.isNullOrEmpty(entry.createParams) ? entry.typeName
            : entry.typeName + (entry.createParams.contains(",") ? "({0}, {1})" : "({0})");
        entry.localTypeName = rs.getString("LOCAL_TYPE_NAME");
        // Only types without create parameters count as fixed length.
        entry.fixedLength = StringUtils.isNullOrEmpty(entry.createParams);
        entry.simpleType = true;
        list.add(entry);
      }
    }
    return list;
  }

  /** The type the database creates for a java.sql.Types code, or null when it has none. */
  public TypeInfoEntry findType(int sqlType) throws Exception {
    if (types == null) {
      ensureConnected();
      types = loadTypes();
    }
    // The standard JDBC name of the code, e.g. 12 gives "VARCHAR"; empty when no JDBCType has the
    // code, and then only the fallback below can match.
    String own = Arrays.stream(JDBCType.values()).filter(t -> t.getVendorTypeNumber() == sqlType).map(JDBCType::getName).findFirst().orElse("");
    TypeInfoEntry first = null;
    for (Object o : types) {
      TypeInfoEntry type = (TypeInfoEntry) o;
      // A driver type named like the standard type is preferred; otherwise the first listed with
      // the code is returned, in the driver's order.
      if (type.dataType == sqlType && own.equalsIgnoreCase(type.typeName)) {
        return type;
      }
      first = first == null && type.dataType == sqlType ? type : first;
    }
    return first;
  }

  /** The java.sql.Types code a driver's type code is handled as. */
  protected int normalizeSqlType(int sqlType) {
    return Checks.normalize(sqlType);
  }

  /** The java.sql.Types code values of a type are bound and created as; BOOLEAN becomes INTEGER where it is missing. */
  protected int mapJdbcType(int sqlType) {
    // Returns the code unchanged; a provider whose database lacks a type overrides this.
    return sqlType;
  }

  /** The isSearchable property of a column of the type: false for the large object types. */
  protected String getSearchableValue(int sqlType, String typeName) {
    switch (sqlType) {
      case Types.BLOB: case Types.CLOB: case Types.NCLOB: case Types.LONGVARBINARY: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
        return "false";
      default:
        return "true";
    }
  }

  // ---------------------------------------------------------------- metadata

  public CatalogInfo[] getCatalogs() throws Exception {
    ensureConnected();
    log("Invoking getCatalogs()", 5);
    return toCatalogs(new MetadataRow(connection.getMetaData().getCatalogs()));
  }

  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    ensureConnected();
    log(StringUtils.format("Invoking getSchemas({0})", catalog), 5);
    return toSchemas(new MetadataRow(connection.getMetaData().getSchemas(catalog, null)), catalog);
  }

  /** What a metadata listing makes of one row; null leaves the row out. */
  private interface RowReader<T> {
    T read(MetadataRow row) throws Exception;
  }

  /** The items the reader makes of the rows, which are closed after. */
  private static <T> List<T> readRows(MetadataRow rows, RowReader<T> reader) throws Exception {
    List<T> list = new ArrayList<T>();
    try {
      while (rows.next()) {
        T item = reader.read(rows);
        if (item != null) {
          list.add(item);
        }
      }
    } finally {
      rows.close();
    }
    return list;
  }

  /** The catalogs of the rows of DatabaseMetaData.getCatalogs. */
  protected CatalogInfo[] toCatalogs(MetadataRow rows) throws Exception {
    return readRows(rows, r -> new CatalogInfo(r.getString("TABLE_CAT"), null)).toArray(new CatalogInfo[0]);
  }

  /** The schemas of the rows of DatabaseMetaData.getSchemas, in getDefaultCatalog's catalog (else the one asked for). */
  protected SchemaInfo[] toSchemas(MetadataRow rows, String catalog) throws Exception {
    return readRows(rows, r -> new SchemaInfo(getDefaultCatalog(r) == null ? catalog : getDefaultCatalog(r), r.getString("TABLE_SCHEM"), null))
        .toArray(new SchemaInfo[0]);
  }

  /** The catalog of a schema row, and of a table row that has none (TABLE_CAT, or TABLE_CATALOG of a schema row). */
  protected String getDefaultCatalog(MetadataRow row) throws Exception {
    return row.getStringOrDefault("TABLE_CAT", row.getStringOrDefault("TABLE_CATALOG", null));
  }

  /** The schema of a table row that has none. */
  protected String getDefaultSchema(MetadataRow row) throws Exception {
    return row.getStringOrDefault("TABLE_SCHEM", null);
  }

  /** The tables (tables true) or views matching the filters. */
  protected TableDescriptor[] getTablesOrViews(String catalog, String schema, String table, boolean tables) throws Exception {
    ensureConnected();
    // Only one table type is asked for, so getTables never returns views.
    return readTables(new MetadataRow(connection.getMetaData().getTables(catalog, schema, table, new String[] { tables ? "TABLE" : "VIEW" })), catalog, schema, tables);
  }

  @Override
  public TableDescriptor[] getTables(String catalog, String schema, String table) throws Exception {
    return getTablesOrViews(catalog, schema, table, true);
  }

  protected TableDescriptor[] readTables(MetadataRow rows, String catalog, String schema, boolean tables) throws Exception {
    // The type written comes from the flag, not from the row's TABLE_TYPE.
    return readRows(rows, r -> new TableDescriptor(r.getStringOrDefault("TABLE_CAT", getDefaultCatalog(r)), r.getStringOrDefault("TABLE_SCHEM", getDefaultSchema(r)),
        r.getString("TABLE_NAME"), tables ? "TABLE" : "VIEW", r.getString("REMARKS"))).toArray(new TableDescriptor[0]);
  }

  /** The columns of a table, in order, each marked as a key when it is in the table's primary key. */
  public ColumnInfo[] getColumns(String catalog, String schema, String table, String ignored) throws Exception {
    ensureConnected();
    // Key names are matched exactly, with case kept, against each COLUMN_NAME below.
    List<String> keys = new ArrayList<String>();
    for (PrimaryKeyInfo key : getPrimaryKeys(catalog, schema, table)) {
      keys.add(key.columnName);
    }
    return readRows(new MetadataRow(connection.getMetaData().getColumns(catalog, schema, table, null)), r -> buildColumn(r, keys, catalog, schema, table))
        .toArray(new ColumnInfo[0]);
  }

  /** The column of a row of DatabaseMetaData.getColumns; keyColumns names the table's key columns. */
  protected ColumnInfo buildColumn(MetadataRow row, List<String> keyColumns, String catalog, String schema, String table) throws Exception {
    String name = row.getString("COLUMN_NAME");
    String typeName = row.getString("TYPE_NAME");
    // A missing DATA_TYPE reads as OTHER and a missing COLUMN_SIZE as 2000.
    int driverType = row.getIntOrDefault("DATA_TYPE", Types.OTHER);
    int dataType = normalizeSqlType(driverType);
    int precision = row.getIntOrDefault("COLUMN_SIZE", 2000);
    List<String> properties = new ArrayList<String>();
    properties.add("SystemDataType");
    properties.add(typeName);
    properties.add("isSearchable");
    properties.add(getSearchableValue(driverType, typeName));
    // Nullability comes from IS_NULLABLE when it parses, else from NULLABLE equal to 1
    // (columnNullable).
    return new ColumnInfo(row.getInt("ORDINAL_POSITION"), row.getStringOrDefault("TABLE_CAT", catalog), row.getStringOrDefault("TABLE_SCHEM", schema),
        row.getStringOrDefault("TABLE_NAME", table), name, dataType, 0, precision, ColumnSizer.displaySize(dataType, precision), row.getInt("DECIMAL_DIGITS"),
        row.getBoolean("IS_GENERATEDCOLUMN"), true, false, StringUtils.parseBoolean(row.getString("IS_NULLABLE"), row.getInt("NULLABLE") == 1), false,
        keyColumns.contains(name), row.getBoolean("IS_AUTOINCREMENT"), row.getString("REMARKS"), row.getString("COLUMN_DEF"), properties);
  }

  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    return readPrimaryKeys(catalog, schema, table);
  }

  /** The primary key columns of a table of the connection's default catalog and schema. */
  protected PrimaryKeyInfo[] loadPrimaryKeys(String table) throws Exception {
    return readPrimaryKeys(null, null, table);
  }

  private PrimaryKeyInfo[] readPrimaryKeys(String catalog, String schema, String table) throws Exception {
    ensureConnected();
    // A row without its own catalog or schema gets the ones asked for.
    return readRows(new MetadataRow(connection.getMetaData().getPrimaryKeys(catalog, schema, table)), r -> buildPrimaryKey(r, catalog, schema))
        .toArray(new PrimaryKeyInfo[0]);
  }

  protected PrimaryKeyInfo buildPrimaryKey(MetadataRow row, String catalog, String schema) throws Exception {
    return new PrimaryKeyInfo(row.getShort("KEY_SEQ"), row.getString("PK_NAME"), row.getStringOrDefault("TABLE_CAT", catalog),
        row.getStringOrDefault("TABLE_SCHEM", schema), row.getString("TABLE_NAME"), row.getString("COLUMN_NAME"), null);
  }

  /** The foreign keys of a table: those it holds (direction 0) or those that point at it (direction 1). */
  public ForeignKeyInfo[] listForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
    return readForeignKeys(catalog, schema, table, direction);
  }

  /** The foreign keys of a table of the connection's default catalog and schema. */
  protected ForeignKeyInfo[] loadForeignKeys(String table, int direction) throws Exception {
    return readForeignKeys(null, null, table, direction);
  }

  private ForeignKeyInfo[] readForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
    ensureConnected();
    DatabaseMetaData meta = connection.getMetaData();
    // Direction 1 reads exported keys; any other value reads imported keys.
    return readRows(new MetadataRow(direction == 1 ? meta.getExportedKeys(catalog, schema, table) : meta.getImportedKeys(catalog, schema, table)),
        r -> buildForeignKey(r, catalog, schema)).toArray(new ForeignKeyInfo[0]);
  }

  protected ForeignKeyInfo buildForeignKey(MetadataRow row, String catalog, String schema) throws Exception {
    return new ForeignKeyInfo(row.getShort("KEY_SEQ"), row.getStringOrDefault("PKTABLE_CAT", catalog), row.getStringOrDefault("PKTABLE_SCHEM", schema),
        row.getString("PKTABLE_NAME"), row.getString("PKCOLUMN_NAME"), row.getStringOrDefault("FKTABLE_CAT", catalog),
        row.getStringOrDefault("FKTABLE_SCHEM", schema), row.getString("FKTABLE_NAME"), row.getString("FKCOLUMN_NAME"), row.getString("PK_NAME"),
        row.getString("FK_NAME"), row.getIntOrDefault("DEFERRABILITY", DatabaseMetaData.importedKeyNotDeferrable), null);
  }

  /** The indexes of a table, one entry per index column. */
  public MetadataEntry[] getIndexes(String catalog, String schema, String table) throws Exception {
    ensureConnected();
    // Indexes are not limited to unique ones (false), and approximate statistics are allowed
    // (true); rows without an INDEX_NAME, such as table statistics rows, are left out.
    return readRows(new MetadataRow(connection.getMetaData().getIndexInfo(catalog, schema, table, false, true)), r -> r.getString("INDEX_NAME") == null ? null
        : new MetadataEntry(r.getString("TABLE_CAT"), r.getString("TABLE_SCHEM"), r.getString("TABLE_NAME"), r.getString("INDEX_NAME"), r.getString("COLUMN_NAME")))
        .toArray(new MetadataEntry[0]);
  }

  public ProcedureInfo[] getProcedures(String catalog, String schema, String procedureNameMask) throws Exception {
    ensureConnected();
    return readRows(new MetadataRow(connection.getMetaData().getProcedures(catalog, schema, procedureNameMask)),
        r -> new ProcedureInfo(r.getString("PROCEDURE_CAT"), r.getString("PROCEDURE_SCHEM"), r.getString("PROCEDURE_NAME"), r.getString("REMARKS")))
        .toArray(new ProcedureInfo[0]);
  }

  public MetadataEntry[] getFunctions(String catalog, String schema, String functionNameMask) throws Exception {
    ensureConnected();
    return readRows(new MetadataRow(connection.getMetaData().getFunctions(catalog, schema, functionNameMask)),
        r -> new MetadataEntry(r.getString("FUNCTION_CAT"), r.getString("FUNCTION_SCHEM"), null, r.getString("FUNCTION_NAME"), null))
        .toArray(new MetadataEntry[0]);
  }

  // ---------------------------------------------------------------- names

  /** The name as the database stores it unquoted: upper or lower case as the identifier rules say. */
  public String normalizeIdentifier(String name) throws Exception {
    if (name == null) {
      return null;
    }
    SqlDialectHelper rules = getIdentifierInfo();
    // Upper case wins when both flags are set; with neither the name is kept as given. Locale.ROOT
    // keeps the result the same under every default locale.
    return rules.storesUpperCaseIdentifiers() ? name.toUpperCase(Locale.ROOT) : rules.storesLowerCaseIdentifiers() ? name.toLowerCase(Locale.ROOT) : name;
  }

  public String quoteIdentifier(String name) throws Exception {
    return getIdentifierInfo().quoteIdentifier(name);
  }

  public String quoteColumn(String name) throws Exception {
    return quoteIdentifier(name);
  }

  /** The table's catalog, schema and name, each quoted, joined by dots; the parts not given are left out. */
  public String getQualifiedTableName(TableName table) throws Exception {
    StringBuilder sb = new StringBuilder();
    // E.g. no catalog, schema dbo, name t gives "dbo"."t" with the double-quote rule.
    for (String part : new String[] { table.getCatalog(), table.getSchema(), table.getName() }) {
      if (!StringUtils.isNullOrEmpty(part)) {
        sb.append(sb.length() > 0 ? "." : "").append(quoteIdentifier(part));
      }
    }
    return sb.toString();
  }

  /** The table's name with as many of its qualifiers as nameFormat asks for, joined by dots and not quoted. */
  public String formatTableName(TableName table, int nameFormat) {
    // The parameter hides the nameFormat field. E.g. format 2 with catalog c, schema s and name t
    // gives c.s.t; without a schema it gives c.t.
    String name = table.getName();
    if (nameFormat >= 1 && !StringUtils.isNullOrEmpty(table.getSchema())) {
      name = table.getSchema() + "." + name;
    }
    if (nameFormat >= 2 && !StringUtils.isNullOrEmpty(table.getCatalog())) {
      name = table.getCatalog() + "." + name;
    }
    return name;
  }

  // ---------------------------------------------------------------- statements

  /** Runs the command's SQL; a result set it gives goes to the handler. The update count, or -1 for a result set. */
  public int execute(QueryCommand command, ResultHandler handler, int maxRows) throws Exception {
    ensureConnected();
    // Text already set wins; a parsed node is written to SQL only when there is none.
    String sql = command.getQuery().getText() != null ? command.getQuery().getText() : toSql(command.getQuery().getNode());
    log(sql, 3);
    try (Statement statement = connection.createStatement()) {
      // JDBC refuses a negative maximum; 0 means no limit.
      statement.setMaxRows(Math.max(maxRows, 0));
      if (statement.execute(sql)) {
        // The result set closes when onResult returns, so the handler must read it there; with no
        // handler it is closed unread.
        try (ResultSet rs = statement.getResultSet()) {
          if (handler != null) {
            handler.onResult(rs);
          }
        }
        return -1;
      }
      return statement.getUpdateCount();
    }
  }

  /** The rows of a query; the caller closes them. Parameters are not supported: pass null. */
  public MetadataRow executeQuery(String sql, Object parameters) throws Exception {
    ensureConnected();
    log(sql, 3);
    Statement statement = connection.createStatement();
    return new MetadataRow(statement.executeQuery(sql));
  }

  /** The SQL text of a parsed statement, written by the driver's dialect. */
  public String toSql(SqlNode node) throws Exception {
    ensureConnected();
    QueryText queryText = new QueryText(node);
    // The listener is told before the dialect writes the SQL.
    if (queryListener != null) {
      queryListener.onQuery(queryText);
    }
    return sqlGenerator.generate(queryText);
  }

  /** Sets each value of a prepared statement in order; a null is bound as SQL NULL. */
  public void bindParameters(PreparedStatement stmt, Object[] values) throws Exception {
    // JDBC parameters are 1-based, so value i is bound to parameter i + 1.
    for (int i = 0; i < values.length; i++) {
      if (values[i] == null) {
        stmt.setNull(i + 1, Types.NULL);
      } else {
        stmt.setObject(i + 1, values[i]);
      }
    }
  }

  /** A statement that replaces the rows of a table by key; only databases that can (replaceSupported) have it. */
  public PreparedStatement buildReplaceStatement(TableName tableName, ColumnInfo[] columns, Integer[] columnIndexes) throws Exception {
    throw new UnsupportedFeatureException(Messages.format("The replace operation is not supported in {0} data base.", getPlatformName()));
  }

  /** The query of the largest value of a column. */
  protected String buildMaxQuery(String columnName, String catalog, String schema, String tableName) throws Exception {
    // {0} appears twice, so the alias is the quoted column name, e.g. SELECT MAX("id") AS "id"
    // FROM "s"."t".
    return StringUtils.format("SELECT MAX({0}) AS {0} FROM {1}", quoteIdentifier(columnName), getQualifiedTableName(TableName.builder(catalog, schema, tableName).build()));
  }

  // ---------------------------------------------------------------- tables

  /** Creates toTable with fromTable's columns and no rows (dropping it first when replaceTable); the table made. */
  public TableName copyTableStructure(TableName fromTable, TableName toTable, boolean replaceTable, AlterOptions options) throws Exception {
    if (replaceTable) {
      // IF EXISTS lets a replace run when the target table is not there yet.
      execute(new QueryCommand(QueryText.of("DROP TABLE IF EXISTS " + getQualifiedTableName(toTable)), 1), null, 0);
    }
    // WHERE 1=0 copies the column layout and no rows.
    execute(new QueryCommand(new QueryText(StringUtils.format("CREATE TABLE {0} AS SELECT * FROM {1} WHERE 1=0", getQualifiedTableName(toTable),
        getQualifiedTableName(fromTable)), null, QueryKind.CREATE), 1), null, 0);
    return toTable;
  }

  public boolean supportsMerge() {
    return true;
  }

  /** Merges the rows of sourceTable into targetTable by their key columns; only providers that can have it. */
  public void mergeTable(TableName sourceTable, TableName targetTable, AlterOptions options) throws Exception {
    throw new UnsupportedFeatureException(Messages.format("The merge operation is not supported in {0} data base.", getPlatformName()));
  }

  /** Inserts the rows of src into dest, updating the rows whose keys dest holds, with buildInsertSql. */
  public void upsert(TableName src, TableName dest, ColumnInfo[] keyCols, ColumnInfo[] allCols, AlterOptions settings) throws Exception {
    List<String> columns = new ArrayList<String>();
    List<Integer> keys = new ArrayList<Integer>();
    // Key positions follow allCols' order, not keyCols', e.g. allCols a, b, c with keyCols c, a
    // gives [0, 2]; a key listed twice adds its position twice.
    for (ColumnInfo column : allCols) {
      for (ColumnInfo key : keyCols) {
        if (key.getName().equalsIgnoreCase(column.getName())) {
          keys.add(columns.size());
        }
      }
      columns.add(column.getName());
    }
    String sql = buildInsertSql(getQualifiedTableName(dest), getQualifiedTableName(src), columns, keys.stream().mapToInt(Integer::intValue).toArray());
    execute(new QueryCommand(new QueryText(sql, null, QueryKind.UPSERT), 1), null, 0);
  }

  /** The statement merging rowsetName's rows into tableName by the key columns (indexes into columnList). */
  protected String buildInsertSql(String tableName, String rowsetName, List<String> columnList, int[] keyIndex) throws Exception {
    // sqlGenerator is set only by ensureConnected, so connecting comes first.
    ensureConnected();
    return sqlGenerator.buildMergeStatement(tableName, rowsetName, columnList, keyIndex);
  }

  /**
   * Adds to the table the columns of the spec it lacks. With options 32 (type) or 16 (size) a column whose type or
   * length differs is altered to the spec's (ALTER COLUMN ... SET DATA TYPE).
   */
  public AlterColumnResult alterColumn(TableSpec columnDef, TableName table, AlterOptions options) throws Exception {
    ColumnInfo[] existing = getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
    for (ColumnInfo wanted : columnDef.getColumns()) {
      ColumnInfo found = null;
      for (ColumnInfo column : existing) {
        // With several names equal when case is ignored, the last one listed wins.
        found = column.getName().equalsIgnoreCase(wanted.getName()) ? column : found;
      }
      String sql = null;
      if (found == null) {
        sql = "ALTER TABLE " + getQualifiedTableName(table) + " ADD " + quoteIdentifier(wanted.getName()) + " " + getTypeDefinition(wanted);
      } else if (options.hasOption(32) && found.getDataType() != wanted.getDataType()
          || options.hasOption(16) && found.getDataType() == wanted.getDataType() && found.getPrecision() < wanted.getPrecision()) {
        sql = "ALTER TABLE " + getQualifiedTableName(table) + " ALTER COLUMN " + quoteIdentifier(found.getName()) + " SET DATA TYPE " + getTypeDefinition(wanted);
      }
      if (sql != null) {
        execute(new QueryCommand(QueryText.of(sql), 1), null, 0);
      }
    }
    return new AlterColumnResult();
  }

  /** The DDL type of a column: its type's createFormat with the column's length or precision and scale. */
  protected String getTypeDefinition(ColumnInfo column) throws Exception {
    TypeInfoEntry type = findType(mapJdbcType(column.getDataType()));
    if (type == null) {
      // A type the database lacks is created as VARCHAR.
      type = findType(Types.VARCHAR);
    }
    // The column's precision is used when it lies within 1 and the type's maximum, else the
    // maximum; e.g. precision 50 with a maximum of 32672 gives 50, and precision 0 gives 32672. A
    // negative scale is written as 0.
    int size = column.getPrecision() > 0 && column.getPrecision() <= type.columnSize ? column.getPrecision() : type.columnSize;
    return StringUtils.format(type.createFormat, String.valueOf(size), String.valueOf(Math.max(column.getScale(), 0)));
  }

  /** Writes a warning to the log: the message in the connection's language, else the English default. */
  public void addWarning(int level, String message, String defaultMessage, Object[] args) {
    log(level, StringUtils.isNullOrEmpty(message) ? defaultMessage : message, args);
  }

  // ---------------------------------------------------------------- values

  /** The value as it is bound to a parameter of the SQL type (the driver's dialect converts it). */
  public Object convertValue(Object value, int sqlType, int length) throws Exception {
    // Before connecting there is no dialect, and the value passes unchanged.
    return sqlGenerator == null ? value : sqlGenerator.convertValue(value, mapJdbcType(sqlType));
  }

  /** The value of the (0-based) column of the result's current row, as the driver gives it for the type asked. */
  protected Object readValue(ResultSet rs, int column, int sqlType) throws Exception {
    // Callers count columns from 0, JDBC from 1.
    switch (sqlType) {
      case Types.BIT: case Types.BOOLEAN:
        // getBoolean gives false for SQL NULL, so wasNull is checked to return null instead.
        boolean b = rs.getBoolean(column + 1);
        return rs.wasNull() ? null : b;
      case Types.DATE:
        return rs.getDate(column + 1);
      case Types.TIME:
        return rs.getTime(column + 1);
      case Types.TIMESTAMP:
        return rs.getTimestamp(column + 1);
      case Types.VARCHAR: case Types.CHAR:
        return rs.getString(column + 1);
      default:
        return rs.getObject(column + 1);
    }
  }

  /** The timestamp read in the zone of the TimeZone property, as the same instant's wall time in the JVM's zone. */
  protected Timestamp convertTimestamp(Timestamp value) {
    // An unknown zone id makes TimeZone.getTimeZone give GMT.
    TimeZone zone = TimeZone.getTimeZone(getConnectionProperty("timezone"));
    // Both offsets are taken at the original instant. E.g. with the property's zone at +1h and the
    // JVM at +3h, the result is two hours later.
    long millis = value.getTime() - zone.getOffset(value.getTime()) + TimeZone.getDefault().getOffset(value.getTime());
    Timestamp adjusted = new Timestamp(millis);
    // The millisecond constructor keeps only milliseconds; this restores the full nanoseconds.
    adjusted.setNanos(value.getNanos());
    return adjusted;
  }

  /** The columns of a result, each with its table from the mapping when one is given for every column. */
  public List<ColumnDescriptor> describeColumns(ResultSet rs, QueryMapping mapping) throws Exception {
    return DbQueryResultSet.buildColumns(rs, mapping);
  }

  // ---------------------------------------------------------------- log

  /** The schema manager of the provider, which decides when a destination column is too small. */
  protected LoggerBase createLogger() {
    return new VerbosityLogger(this, connectionProperties.getLogFile(), 1);
  }

  /** Writes a message, with {n} placeholders filled from args, to the connection's log when it has one. */
  public void log(int level, String message, Object[] args) {
    // Without a log writer the message is dropped.
    LogWriter logger = connectionProperties == null ? null : connectionProperties.getLogger();
    if (logger != null) {
      logger.write(level, LogCategory.DEFAULT, message, args);
    }
  }

  public void log(String message, int level) {
    log(level, message, null);
  }

  /** The table the (0-based) result column comes from, as the query's mapping gives it. */
  public static TableName findTableName(QueryMapping mapping, int column) {
    // The column is 0-based and indexes the mapping's list directly.
    return mapping.getColumns().get(column);
  }

  /** Drops the schema, which must be empty (RESTRICT); it gives no rows. */
  public TableSpec dropSchema(String schema, ExecutionContext context, AlterOptions options) throws Exception {
    // RESTRICT makes the database refuse a schema that still holds objects.
    execute(new QueryCommand(QueryText.of("DROP SCHEMA " + quoteIdentifier(schema) + " RESTRICT"), 1), null, 0);
    return null;
  }
}
