/*
 * Adapts the generic JDBC provider to SQLite database files. It builds and parses jdbc:sqlite:
 * URLs, reports one fixed catalog and a schema named after the platform, and maps column metadata
 * and type info onto SQLite's few declared types. Booleans and times are converted on the way in
 * and out. Writes use REPLACE INTO statements whose parameters are bound by position, and a table
 * copy creates an empty table from a SELECT with a false filter. The inner dialect rewrites
 * INDEXOF into INSTR minus one and applies NOCASE collation when comparisons ignore case.
 */
package AltaVia;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SqliteProvider extends JdbcProvider {

    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
    /**
     * Formats java.sql.Time values bound to TIME columns with milliseconds, e.g. 13:05:09.007.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Stripped by parseConnectionUrl before the file path and query string are split apart.
     */
    private static final String[] urlPrefixes = new String[]{"jdbc:sqlite:"};

    public SqliteProvider(ConnectionSettings connectionSettings) {
        super(connectionSettings);
    }

    @Override
    public ProviderSettings getSettings() {
        // Built once on the first call and returned unchanged afterwards. The "file" path property
        // matches the key that parseConnectionUrl always fills, and the replace and copy flags
        // correspond to buildReplaceStatement and copyTableStructure below.
        if (this.settings == null) {
            this.settings = new ProviderSettings();
            this.settings.catalogsSupported = false;
            this.settings.pathPropertyNames = new String[]{"file"};
            this.settings.replaceSupported = true;
            this.settings.copyTableSupported = true;
        }
        return this.settings;
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        // Connects before answering, and always reports exactly one catalog with a fixed name.
        this.ensureConnected();
        this.log("Invoking getCatalogs()", 5);
        String single = "CData";
        this.log("Single Catalog:" + single, 5);
        return new CatalogInfo[]{new CatalogInfo(single, null)};
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        this.ensureConnected();
        this.log(StringUtils.format("Invoking getSchemas({0})", new String[]{catalog}), 5);
        // A null catalog or the fixed catalog name (any case) yields one schema named after the
        // platform; any other catalog yields an empty array.
        if (catalog == null || StringUtils.equalsIgnoreCase(catalog, "CData")) {
            this.log(StringUtils.format("Single Schema. Catalog:{0}, Schema:{1}", new String[]{"CData", this.getPlatformName()}), 5);
            return new SchemaInfo[]{new SchemaInfo("CData", this.getPlatformName(), null)};
        }
        return new SchemaInfo[0];
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        // Catalog and schema are ignored; only the table name reaches the lookup.
        return this.loadPrimaryKeys(table);
    }

    @Override
    public ForeignKeyInfo[] listForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
        // As with primary keys, only the table name and direction are passed on.
        return this.loadForeignKeys(table, direction);
    }

    @Override
    public AlterColumnResult alterColumn(TableSpec spec, TableName tableName, AlterOptions clientSettings) throws Exception {
        AlterOptions newOptions = clientSettings.copy();
        // When flag 1 is set, the type-change (32) and size-change (16) options are cleared, with
        // one warning for each, and the base alter runs with the rest. For example, optionBits
        // 0x30 becomes 0x00 with two warnings. The bits are cleared on the object returned by
        // copy(), not on clientSettings.
        if (newOptions.hasFlag(1)) {
            if (newOptions.hasOption(32)) {
                newOptions.optionBits &= ~0x20;
                this.addWarning(2, Messages.alterColumnDisabled.format(this.getLocale()), "The column data type alteration is disabled.", new Object[0]);
            }
            if (newOptions.hasOption(16)) {
                newOptions.optionBits &= ~0x10;
                this.addWarning(2, Messages.alterColumnDisabled.format(this.getLocale()), "The column size alteration is disabled.", new Object[0]);
            }
        }
        return super.alterColumn(spec, tableName, newOptions);
    }

    @Override
    public PreparedStatement buildReplaceStatement(TableName tableName, ColumnInfo[] columns, Integer[] columnIndexes) throws Exception {
        SqlDialectHelper sqlDialectHelper = this.dialectHelper;
        StringBuilder columnList = new StringBuilder();
        StringBuilder valueList = new StringBuilder();
        // Entries of -1 are skipped, but placeholder numbers follow the position in columnIndexes
        // rather than in the output. For example, [0,-1,2] lists columns 0 and 2 with @p1 and @p3.
        for (int i = 0; i < columnIndexes.length; ++i) {
            if (columnIndexes[i] == -1) continue;
            ColumnInfo column = columns[columnIndexes[i]];
            // A comma is written only once a first column exists, so neither list starts with one.
            if (columnList.length() > 0) {
                columnList.append(",");
                valueList.append(",");
            }
            columnList.append(sqlDialectHelper.quoteIdentifier(column.getName()));
            valueList.append(new ExpressionSource("@p" + (i + 1)).toSql(sqlDialectHelper));
        }
        // For example, columns a and c of table t give REPLACE INTO t (a,c) VALUES (...), with the
        // placeholders rendered by the dialect helper.
        String insertSQL = "REPLACE INTO " + this.getQualifiedTableName(tableName) + " (" + columnList.toString() + ") VALUES (" + valueList.toString() + ")";
        return this.connection.prepareStatement(insertSQL);
    }

    @Override
    public void bindParameters(PreparedStatement stmt, Object[] values) throws Exception {
        // JDBC parameters are 1-based, so values[i] goes to parameter i+1; every value, null
        // included, is bound through setObject.
        int i = 0;
        while (i < values.length) {
            stmt.setObject(i + 1, values[i]);
            ++i;
        }
    }

    @Override
    public TableName copyTableStructure(TableName srcTableName, TableName destTableName, boolean overwrite, AlterOptions clientSettings) throws Exception {
        // Each part of the destination name is normalized, and the normalized name is what is
        // returned, so callers should use the return value rather than destTableName.
        String tableName = this.normalizeIdentifier(destTableName.getName());
        TableName copyTableName = TableName.builder(this.normalizeIdentifier(destTableName.getCatalog()), this.normalizeIdentifier(destTableName.getSchema()), tableName).build();
        String copyName = this.getQualifiedTableName(copyTableName);
        String sourceName = this.getQualifiedTableName(srcTableName);
        // Without overwrite no drop is issued, and SQLite's CREATE TABLE fails if the destination
        // already exists.
        if (overwrite) {
            String dropSQL = StringUtils.format("DROP TABLE IF EXISTS {0};\n", new String[]{copyName});
            this.execute(new QueryCommand(new QueryText(dropSQL, null, QueryKind.DROP), 1), null, 0);
        }
        // WHERE 1=0 selects no rows, so only the column layout is copied.
        String createSQL = StringUtils.format("CREATE TABLE {0} AS SELECT * FROM {1} WHERE 1=0;", new String[]{copyName, sourceName});
        this.execute(new QueryCommand(new QueryText(createSQL, null, QueryKind.CREATE), 1), null, 0);
        return copyTableName;
    }

    @Override
    public String getPlatformName() {
        return "SQLite";
    }

    @Override
    protected DriverProvider loadDriver(String url, String user, HashMap<String, String> properties) throws Exception {
        // Always loads the org.sqlite.JDBC class, whatever the url, user or properties.
        return DriverProvider.forClassName("org.sqlite.JDBC");
    }

    @Override
    protected SqlTransformer createDialect() {
        // The dialect is built with subqueries and joins disallowed.
        return new SqliteDialect(this, false, false);
    }

    @Override
    protected String getDefaultCatalog(MetadataRow metadataRow) throws Exception {
        // Fixed value, matching the single catalog reported by getCatalogs.
        return "CData";
    }

    @Override
    protected String getDefaultSchema(MetadataRow metadataRow) throws Exception {
        // Matches the single schema reported by getSchemas.
        return this.getPlatformName();
    }

    @Override
    protected String buildConnectionUrl(HashMap<String, String> properties) throws Exception {
        // "database" takes precedence over "datasource"; if both are missing or empty, an error is
        // thrown.
        String databaseName = properties.get("database");
        if (databaseName == null) {
            databaseName = properties.get("datasource");
        }
        if (databaseName == null || databaseName.length() <= 0) {
            throw new MetadataException("SQLite", "You must provide a value for the database to connect to.");
        }
        // The file must already exist, so a connection never points at a missing path. For
        // example, database=/data/app.db gives jdbc:sqlite:/data/app.db.
        if (!new File(databaseName).exists()) {
            throw new MetadataException("SQLite", "The specified database could not be found: " + databaseName + ".");
        }
        StringBuffer url = new StringBuffer();
        url.append("jdbc:sqlite:").append(databaseName);
        return url.toString();
    }

    @Override
    protected ColumnInfo buildColumn(MetadataRow metadataRow, List<String> list, String catalogName, String schemaName, String tableName) throws Exception {
        // Catalog, schema and table fall back to the passed names when the metadata row lacks
        // them.
        String catalog = metadataRow.getStringOrDefault("TABLE_CAT", catalogName);
        String schema = metadataRow.getStringOrDefault("TABLE_SCHEM", schemaName);
        String table = metadataRow.getStringOrDefault("TABLE_NAME", tableName);
        String name = metadataRow.getString("COLUMN_NAME");
        String systemDataTypeName = metadataRow.getString("TYPE_NAME");
        int jdbcDataType = TypeNames.toSqlType(systemDataTypeName);
        // bigint and blob type names are mapped explicitly
        if (StringUtils.equalsIgnoreCase(systemDataTypeName, "bigint")) {
            // -5 is java.sql.Types.BIGINT.
            jdbcDataType = -5;
        } else if (StringUtils.equalsIgnoreCase(systemDataTypeName, "blob")) {
            // -2 is java.sql.Types.BINARY.
            jdbcDataType = -2;
        }
        // The type derived from the name always wins: whenever DATA_TYPE differs, it is replaced.
        // The raw DATA_TYPE, or -99 when absent, is still what decides the searchable value below.
        int systemDataType = this.normalizeSqlType(metadataRow.getIntOrDefault("DATA_TYPE", -99));
        if (jdbcDataType != systemDataType) {
            systemDataType = jdbcDataType;
        }
        String searchable = this.getSearchableValue(metadataRow.getIntOrDefault("DATA_TYPE", -99), systemDataTypeName);
        // Properties are stored as alternating key/value entries.
        ArrayList<String> columnProperties = new ArrayList<String>();
        columnProperties.add("SystemDataType");
        columnProperties.add(systemDataTypeName);
        columnProperties.add("isSearchable");
        columnProperties.add(searchable);
        // COLUMN_SIZE falls back to 2000 when missing.
        int length = metadataRow.getIntOrDefault("COLUMN_SIZE", 2000);
        // Nullability parses IS_NULLABLE, falling back to NULLABLE == 1. The key flag comes from
        // containsAny(list, name), and the autoincrement flag defaults to false.
        return new ColumnInfo(metadataRow.getInt("ORDINAL_POSITION"), catalog, schema, table, name, systemDataType, 0, length, ColumnSizer.displaySize(systemDataType, length), metadataRow.getInt("DECIMAL_DIGITS"), metadataRow.getBoolean("IS_GENERATEDCOLUMN"), true, false, StringUtils.parseBoolean(metadataRow.getString("IS_NULLABLE"), metadataRow.getInt("NULLABLE") == 1), metadataRow.getBoolean("ISREADONLY"), this.containsAny(list, name), StringUtils.parseBoolean(metadataRow.getString("IS_AUTOINCREMENT"), false), metadataRow.getString("REMARKS"), null, columnProperties);
    }

    @Override
    protected PrimaryKeyInfo buildPrimaryKey(MetadataRow metadataRow, String catalog, String schema) throws Exception {
        // The catalog and schema arguments are ignored; the fixed defaults are used instead.
        return new PrimaryKeyInfo(metadataRow.getShort("KEY_SEQ"), metadataRow.getString("PK_NAME"), this.getDefaultCatalog(metadataRow), this.getDefaultSchema(metadataRow), metadataRow.getString("TABLE_NAME"), metadataRow.getString("COLUMN_NAME"), null);
    }

    @Override
    protected ForeignKeyInfo buildForeignKey(MetadataRow metadataRow, String catalog, String schema) throws Exception {
        // Both the primary-key and the foreign-key side get the same fixed catalog and schema.
        return new ForeignKeyInfo(metadataRow.getShort("KEY_SEQ"), this.getDefaultCatalog(metadataRow), this.getDefaultSchema(metadataRow), metadataRow.getString("PKTABLE_NAME"), metadataRow.getString("PKCOLUMN_NAME"), this.getDefaultCatalog(metadataRow), this.getDefaultSchema(metadataRow), metadataRow.getString("FKTABLE_NAME"), metadataRow.getString("FKCOLUMN_NAME"), metadataRow.getString("PK_NAME"), metadataRow.getString("FK_NAME"), metadataRow.getInt("DEFERRABILITY"), null);
    }

    @Override
    protected String buildMaxQuery(String columnName, String catalog, String schema, String tableName) throws Exception {
        // The column name goes in as given, as both argument and alias, e.g. SELECT MAX(id) AS id
        // FROM t.
        return StringUtils.format("SELECT MAX({0}) AS {1} FROM {2}", new String[]{columnName, columnName, this.getQualifiedTableName(TableName.builder(catalog, schema, tableName).build())});
    }

    @Override
    protected int mapJdbcType(int systemDataType) {
        switch (systemDataType) {
            // BOOLEAN is handled as INTEGER
            case 16: {
                return 4;
            }
        }
        // Every code other than 16 passes through unchanged.
        return systemDataType;
    }

    @Override
    public Object convertValue(Object value, int colType, int colLen) throws Exception {
        // Null returns before any type check.
        if (value == null) {
            return null;
        }
        // 92 is java.sql.Types.TIME. A ZonedTime is written by its toString and a Time through
        // timeFormat; other values fall through to the base conversion.
        if (colType == 92) {
            if (value instanceof ZonedTime) {
                return value.toString();
            }
            if (value instanceof Time) {
                return this.timeFormat.format(value);
            }
        }
        // booleans are written as 1 or 0
        if (colType == 16 && value instanceof Boolean) {
            // true becomes 1 and false becomes 0; the base conversion still receives colType 16.
            value = (Boolean) value ? 1 : 0;
        }
        return super.convertValue(value, colType, colLen);
    }

    @Override
    protected LoggerBase createLogger() {
        // A missing or empty Verbosity keeps level 1; the logger is created with that level, the
        // log file and 2.
        String logLevelString = this.connectionProperties.getProperty("Verbosity");
        int logLevel = 1;
        try {
            if (!StringUtils.isNullOrEmpty(logLevelString)) {
                logLevel = StringUtils.toInt(logLevelString, 1);
            }
        }
        catch (MetadataException e) {
            // an invalid value keeps the default level
        }
        return new VerbosityLogger(this, this.connectionProperties.getLogFile(), logLevel, 2);
    }

    @Override
    protected Vector loadTypes() {
        // Maps JDBC type codes onto SQLite declarations, with several codes sharing one
        // declaration. For example, VARCHAR (12) and CHAR (1) both create TEXT, and INTEGER,
        // SMALLINT and BOOLEAN all create INT.
        Vector<TypeInfoEntry> typeInfo = new Vector<TypeInfoEntry>();
        TypeInfoEntry varcharEntry = new TypeInfoEntry();
        varcharEntry.typeName = "TEXT";
        varcharEntry.dataType = 12;
        varcharEntry.columnSize = Integer.MAX_VALUE;
        varcharEntry.createFormat = "TEXT";
        varcharEntry.createParams = null;
        varcharEntry.localTypeName = "VARCHAR";
        varcharEntry.fixedLength = true;
        varcharEntry.simpleType = true;
        varcharEntry.defaultPrecision = null;
        varcharEntry.defaultScale = null;
        typeInfo.add(varcharEntry);
        TypeInfoEntry charEntry = new TypeInfoEntry();
        charEntry.typeName = "TEXT";
        // CHAR is recorded with VARCHAR (12) as its base type.
        charEntry.baseType = 12;
        charEntry.dataType = 1;
        charEntry.columnSize = Integer.MAX_VALUE;
        charEntry.createFormat = "TEXT";
        charEntry.createParams = null;
        charEntry.localTypeName = "CHAR";
        charEntry.fixedLength = true;
        charEntry.simpleType = true;
        charEntry.defaultPrecision = null;
        charEntry.defaultScale = null;
        typeInfo.add(charEntry);
        // Declared as INT, in line with mapJdbcType and convertValue turning booleans into
        // integers.
        TypeInfoEntry booleanEntry = new TypeInfoEntry();
        booleanEntry.typeName = "INT";
        booleanEntry.dataType = 16;
        booleanEntry.columnSize = 10;
        booleanEntry.createFormat = "INT";
        booleanEntry.createParams = null;
        booleanEntry.localTypeName = "BIT";
        booleanEntry.fixedLength = true;
        booleanEntry.simpleType = true;
        booleanEntry.defaultPrecision = null;
        booleanEntry.defaultScale = null;
        typeInfo.add(booleanEntry);
        TypeInfoEntry binaryEntry = new TypeInfoEntry();
        binaryEntry.typeName = "BLOB";
        binaryEntry.dataType = -2;
        binaryEntry.columnSize = Integer.MAX_VALUE;
        binaryEntry.createFormat = "BLOB";
        binaryEntry.createParams = null;
        binaryEntry.localTypeName = "BINARY";
        binaryEntry.fixedLength = true;
        binaryEntry.simpleType = true;
        binaryEntry.defaultPrecision = null;
        binaryEntry.defaultScale = null;
        typeInfo.add(binaryEntry);
        TypeInfoEntry varbinaryEntry = new TypeInfoEntry();
        varbinaryEntry.typeName = "BLOB";
        varbinaryEntry.dataType = -3;
        varbinaryEntry.columnSize = Integer.MAX_VALUE;
        varbinaryEntry.createFormat = "BLOB";
        varbinaryEntry.createParams = null;
        varbinaryEntry.localTypeName = "VARBINARY";
        varbinaryEntry.fixedLength = true;
        varbinaryEntry.simpleType = true;
        varbinaryEntry.defaultPrecision = null;
        varbinaryEntry.defaultScale = null;
        typeInfo.add(varbinaryEntry);
        TypeInfoEntry bigintEntry = new TypeInfoEntry();
        bigintEntry.typeName = "BIGINT";
        bigintEntry.dataType = -5;
        bigintEntry.columnSize = 10;
        bigintEntry.createFormat = "BIGINT";
        bigintEntry.createParams = null;
        bigintEntry.localTypeName = "BIGINT";
        bigintEntry.fixedLength = true;
        bigintEntry.simpleType = true;
        bigintEntry.defaultPrecision = null;
        bigintEntry.defaultScale = null;
        typeInfo.add(bigintEntry);
        TypeInfoEntry integerEntry = new TypeInfoEntry();
        integerEntry.typeName = "INT";
        integerEntry.dataType = 4;
        integerEntry.columnSize = 10;
        integerEntry.createFormat = "INT";
        integerEntry.createParams = null;
        integerEntry.localTypeName = "INTEGER";
        integerEntry.fixedLength = true;
        integerEntry.simpleType = true;
        integerEntry.defaultPrecision = null;
        integerEntry.defaultScale = null;
        typeInfo.add(integerEntry);
        TypeInfoEntry smallintEntry = new TypeInfoEntry();
        smallintEntry.typeName = "INT";
        smallintEntry.dataType = 5;
        smallintEntry.columnSize = 10;
        smallintEntry.createFormat = "INT";
        smallintEntry.createParams = null;
        smallintEntry.localTypeName = "SMALLINT";
        smallintEntry.fixedLength = true;
        smallintEntry.simpleType = true;
        smallintEntry.defaultPrecision = null;
        smallintEntry.defaultScale = null;
        typeInfo.add(smallintEntry);
        TypeInfoEntry floatEntry = new TypeInfoEntry();
        floatEntry.typeName = "REAL";
        floatEntry.dataType = 6;
        floatEntry.columnSize = 53;
        floatEntry.createFormat = "REAL";
        floatEntry.createParams = null;
        floatEntry.localTypeName = "FLOAT";
        floatEntry.fixedLength = true;
        floatEntry.simpleType = true;
        floatEntry.defaultPrecision = null;
        floatEntry.defaultScale = null;
        typeInfo.add(floatEntry);
        TypeInfoEntry doubleEntry = new TypeInfoEntry();
        doubleEntry.typeName = "REAL";
        doubleEntry.dataType = 8;
        doubleEntry.columnSize = 53;
        doubleEntry.createFormat = "REAL";
        doubleEntry.createParams = null;
        doubleEntry.localTypeName = "DOUBLE";
        doubleEntry.fixedLength = true;
        doubleEntry.simpleType = true;
        doubleEntry.defaultPrecision = null;
        doubleEntry.defaultScale = null;
        typeInfo.add(doubleEntry);
        // DECIMAL is stored as REAL, like FLOAT and DOUBLE.
        TypeInfoEntry decimalEntry = new TypeInfoEntry();
        decimalEntry.typeName = "REAL";
        decimalEntry.dataType = 3;
        decimalEntry.columnSize = 53;
        decimalEntry.createFormat = "REAL";
        decimalEntry.createParams = null;
        decimalEntry.localTypeName = "DECIMAL";
        decimalEntry.fixedLength = true;
        decimalEntry.simpleType = true;
        decimalEntry.defaultPrecision = null;
        decimalEntry.defaultScale = null;
        typeInfo.add(decimalEntry);
        TypeInfoEntry dateEntry = new TypeInfoEntry();
        dateEntry.typeName = "DATE";
        dateEntry.dataType = 91;
        dateEntry.columnSize = 3;
        dateEntry.createFormat = "DATE";
        dateEntry.createParams = null;
        dateEntry.localTypeName = "DATE";
        dateEntry.fixedLength = true;
        dateEntry.simpleType = true;
        dateEntry.defaultPrecision = null;
        dateEntry.defaultScale = null;
        typeInfo.add(dateEntry);
        // TIME and TIMESTAMP both create DATETIME; readValue parses TIME columns back through
        // ZonedTime.parse.
        TypeInfoEntry timeEntry = new TypeInfoEntry();
        timeEntry.typeName = "DATETIME";
        timeEntry.dataType = 92;
        timeEntry.columnSize = 5;
        timeEntry.createFormat = "DATETIME";
        timeEntry.createParams = null;
        timeEntry.localTypeName = "TIME";
        timeEntry.fixedLength = true;
        timeEntry.simpleType = true;
        timeEntry.defaultPrecision = null;
        timeEntry.defaultScale = null;
        typeInfo.add(timeEntry);
        TypeInfoEntry timestampEntry = new TypeInfoEntry();
        timestampEntry.typeName = "DATETIME";
        timestampEntry.dataType = 93;
        timestampEntry.columnSize = 8;
        timestampEntry.createFormat = "DATETIME";
        timestampEntry.createParams = null;
        timestampEntry.localTypeName = "TIMESTAMP";
        timestampEntry.fixedLength = true;
        timestampEntry.simpleType = true;
        timestampEntry.defaultPrecision = null;
        timestampEntry.defaultScale = null;
        typeInfo.add(timestampEntry);
        // Stored as a 16-byte BLOB with base type 2004 (java.sql.Types.BLOB); it is the only entry
        // marked neither fixed-length nor simple.
        TypeInfoEntry uuidEntry = new TypeInfoEntry();
        uuidEntry.typeName = "BLOB";
        uuidEntry.dataType = 66647;
        uuidEntry.baseType = 2004;
        uuidEntry.columnSize = 16;
        uuidEntry.createFormat = "BLOB";
        uuidEntry.createParams = null;
        uuidEntry.localTypeName = "UUID";
        uuidEntry.fixedLength = false;
        uuidEntry.simpleType = false;
        uuidEntry.defaultPrecision = null;
        uuidEntry.defaultScale = null;
        typeInfo.add(uuidEntry);
        return typeInfo;
    }

    @Override
    protected int normalizeSqlType(int systemDataType) {
        return super.normalizeSqlType(systemDataType);
    }

    @Override
    public String getQualifiedTableName(TableName tableName) throws Exception {
        // Catalog, schema and alias are dropped, so a table is qualified by its name alone.
        return super.getQualifiedTableName(TableName.builder(null, null, tableName.getName()).setAlias(null).build());
    }

    @Override
    protected Hashtable parseConnectionUrl(String url) throws Exception {
        Hashtable<String, String> urlProperties = null;
        // The text before the first '?' is the file path and the text after it is parsed as the
        // query. A trailing '?' yields no properties. "file" is put last, so it overrides any
        // "file" in the query. For example, jdbc:sqlite:/tmp/a.db?x=1 gives file=/tmp/a.db and
        // x=1.
        String normalizedUrl = this.stripPrefix(url, urlPrefixes);
        String fileName = null;
        int queryIndex = normalizedUrl.indexOf("?");
        if (queryIndex != -1) {
            if (queryIndex + 1 < normalizedUrl.length()) {
                urlProperties = Checks.parseQuery(normalizedUrl.substring(queryIndex + 1));
            }
            fileName = normalizedUrl.substring(0, queryIndex);
        } else {
            fileName = normalizedUrl;
        }
        if (urlProperties == null) {
            urlProperties = new Hashtable<String, String>();
        }
        urlProperties.put("file", fileName);
        return urlProperties;
    }

    @Override
    protected Object readValue(ResultSet resultSet, int colIndex, int colType) throws Exception {
        // colIndex is zero-based, so the JDBC call uses colIndex + 1. Timestamps (93) go through
        // the timestampMapping overload, and times (92) are read as text and parsed.
        switch (colType) {
            case 93: {
                return this.readValue(resultSet, colIndex, this.timestampMapping);
            }
            case 92: {
                return ZonedTime.parse(resultSet.getString(colIndex + 1));
            }
        }
        return super.readValue(resultSet, colIndex, colType);
    }

    private boolean containsAny(List<String> list, String name) {
        // Null entries are skipped, and matching is exact and case-sensitive; a null list yields
        // false.
        if (list != null) {
            for (String value : list) {
                if (value == null || !value.equals(name)) continue;
                return true;
            }
        }
        return false;
    }

    public static boolean accepts(String connectionUrl) {
        // A null or empty URL is rejected before either substring test runs.
        return !StringUtils.isNullOrEmpty(connectionUrl) && (StringUtils.contains(connectionUrl, "sqlite", true) || StringUtils.contains(connectionUrl, "org.sqlite.JDBC", true));
    }

    /**
     * Inner class, so each dialect is tied to the provider instance that created it.
     */
    class SqliteDialect extends SqlTransformer {
        public SqliteDialect(JdbcProvider jdbcProvider, boolean allowSubqueries, boolean allowJoins) {
            super(jdbcProvider, allowSubqueries, allowJoins);
        }

        @Override
        protected MappedExpression rewriteFunction(MappedExpression expression) throws Exception {
            if (expression instanceof ExpressionFunction) {
                ExpressionFunction fn = (ExpressionFunction)expression;
                // INDEXOF becomes INSTR shifted down by one
                if (StringUtils.equalsIgnoreCase(fn.getName(), "INDEXOF")) {
                    ExpressionFunction instrFn = new ExpressionFunction("INSTR", fn.getQualifier(), fn.getParams(), fn.hasAlias(), fn.getWindowSpec());
                    // SQLite's INSTR is 1-based and returns 0 when nothing is found, so
                    // subtracting 1 gives a zero-based index, or -1 when absent. For example,
                    // INDEXOF('abc','b') gives INSTR 2, so the result is 1.
                    return new BinaryExpr(ArithmeticOp.MINUS, instrFn, new ExpressionSource(LiteralType.NUMBER, "1"));
                }
            }
            return super.rewriteFunction(expression);
        }

        @Override
        protected Expression rewriteExpression(Expression expression) throws Exception {
            if (expression instanceof ExpressionFunction) {
                ExpressionFunction fn = (ExpressionFunction)expression;
                // Same INDEXOF rewrite as rewriteFunction, but the subtraction is wrapped in a
                // WrappedExpr here.
                if (StringUtils.equalsIgnoreCase(fn.getName(), "INDEXOF")) {
                    ExpressionFunction instrFn = new ExpressionFunction("INSTR", fn.getQualifier(), fn.getParams(), fn.hasAlias(), fn.getWindowSpec());
                    return new WrappedExpr(new BinaryExpr(ArithmeticOp.MINUS, instrFn, new ExpressionSource(LiteralType.NUMBER, "1")));
                }
            }
            return super.rewriteExpression(expression);
        }

        @Override
        protected DataTypeMapping rewriteCollation(DataTypeMapping columnMapping) throws Exception {
            // The base mapping is computed first; when comparisons ignore case, it is discarded
            // for a clone of the input whose scale is set to NOCASE.
            DataTypeMapping mapping = super.rewriteCollation(columnMapping);
            // case-insensitive comparisons use the NOCASE collation
            if (!this.options.caseSensitive) {
                mapping = (DataTypeMapping)columnMapping.clone();
                mapping.scale = "NOCASE";
            }
            return mapping;
        }
    }
}
