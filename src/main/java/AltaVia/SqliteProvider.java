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
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.S");
    private static final String[] urlPrefixes = new String[]{"jdbc:sqlite:"};

    public SqliteProvider(ConnectionSettings connectionSettings) {
        super(connectionSettings);
    }

    @Override
    public ProviderSettings getSettings() {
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
    public CatalogInfo[] listCatalogs() throws Exception {
        this.ensureConnected();
        this.log("Invoking getCatalogs()", 5);
        String single = "CData";
        this.log("Single Catalog:" + single, 5);
        return new CatalogInfo[]{new CatalogInfo(single, null)};
    }

    @Override
    public SchemaInfo[] listSchemas(String catalog) throws Exception {
        this.ensureConnected();
        this.log(StringUtils.format("Invoking getSchemas({0})", new String[]{catalog}), 5);
        if (catalog == null || StringUtils.equalsIgnoreCase(catalog, "CData")) {
            this.log(StringUtils.format("Single Schema. Catalog:{0}, Schema:{1}", new String[]{"CData", this.getProductName()}), 5);
            return new SchemaInfo[]{new SchemaInfo("CData", this.getProductName(), null)};
        }
        return new SchemaInfo[0];
    }

    @Override
    public PrimaryKeyInfo[] listPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return this.loadPrimaryKeys(table);
    }

    @Override
    public ForeignKeyInfo[] listForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
        return this.loadForeignKeys(table, direction);
    }

    @Override
    public ResultInfo filterAlterOptions(TableSpec spec, TableName tableName, ClientSettings clientSettings) throws Exception {
        ClientSettings currentSpec = clientSettings.copy();
        if (currentSpec.hasFlag(1)) {
            if (currentSpec.hasOption(32)) {
                currentSpec.maxRows &= ~0x20;
                this.addWarning(2, MessageCodes.alterationDisabled.forSource(this.getDriverName()), "The column data type alteration is disabled.", new Object[0]);
            }
            if (currentSpec.hasOption(16)) {
                currentSpec.maxRows &= ~0x10;
                this.addWarning(2, MessageCodes.alterationDisabled.forSource(this.getDriverName()), "The column size alteration is disabled.", new Object[0]);
            }
        }
        return super.filterAlterOptions(spec, tableName, currentSpec);
    }

    @Override
    public PreparedStatement buildReplaceStatement(TableName tableName, ColumnInfo[] columns, Integer[] columnIndexes) throws Exception {
        SqlDialectHelper sqlDialectHelper = this.dialectHelper;
        StringBuilder DoIntCheck = new StringBuilder();
        StringBuilder argCheck = new StringBuilder();
        for (int i = 0; i < columnIndexes.length; ++i) {
            if (columnIndexes[i] == -1) continue;
            ColumnInfo column = columns[columnIndexes[i]];
            if (DoIntCheck.length() > 0) {
                DoIntCheck.append(",");
                argCheck.append(",");
            }
            DoIntCheck.append(sqlDialectHelper.quoteIdentifier(column.getName()));
            argCheck.append(new ExpressionSource("@p" + (i + 1)).toSql(sqlDialectHelper));
        }
        String insertSQL = "REPLACE INTO " + this.getQualifiedTableName(tableName) + " (" + DoIntCheck.toString() + ") VALUES (" + argCheck.toString() + ")";
        return this.connection.prepareStatement(insertSQL);
    }

    @Override
    public void bindParameters(PreparedStatement stmt, Object[] values) throws Exception {
        int i = 0;
        while (i < values.length) {
            stmt.setObject(i + 1, values[i]);
            ++i;
        }
    }

    @Override
    public TableName copyTable(TableName srcTableName, TableName destTableName, boolean overwrite, ClientSettings clientSettings) throws Exception {
        String tableName = this.normalizeIdentifier(destTableName.getTable());
        TableName copyTableName = TableName.builder(this.normalizeIdentifier(destTableName.getCatalog()), this.normalizeIdentifier(destTableName.getSchema()), tableName).build();
        String copySql = this.getQualifiedTableName(copyTableName);
        String selectSql = this.getQualifiedTableName(srcTableName);
        if (overwrite) {
            String dropSQL = StringUtils.format("DROP TABLE IF EXISTS {0};\n", new String[]{copySql});
            this.executeCommand(new QueryCommand(new QueryText(dropSQL, null, QueryKind.DROP), 1), null, 0);
        }
        String createSQL = StringUtils.format("CREATE TABLE {0} AS SELECT * FROM {1} WHERE 1=0;", new String[]{copySql, selectSql});
        this.executeCommand(new QueryCommand(new QueryText(createSQL, null, QueryKind.CREATE), 1), null, 0);
        return copyTableName;
    }

    @Override
    public String getProductName() {
        return "SQLite";
    }

    @Override
    protected DriverProvider loadDriver(String url, String flaRunElement, HashMap<String, String> properties) throws Exception {
        return DriverProvider.forClassName("org.sqlite.JDBC");
    }

    @Override
    protected SqlTransformer createDialect() {
        return new SqliteDialect(this, false, false);
    }

    @Override
    protected String getDefaultCatalog(MetadataRow metadataRow) throws Exception {
        return "CData";
    }

    @Override
    protected String getDefaultSchema(MetadataRow metadataRow) throws Exception {
        return this.getProductName();
    }

    @Override
    protected String buildConnectionUrl(HashMap<String, String> properties) throws Exception {
        String databaseName = properties.get("database");
        if (databaseName == null) {
            databaseName = properties.get("datasource");
        }
        if (databaseName == null || databaseName.length() <= 0) {
            throw new MetadataException("SQLite", "You must provide a value for the database to connect to.");
        }
        if (!StringUtils.fileExists(new File(databaseName))) {
            throw new MetadataException("SQLite", "The specified database could not be found: " + databaseName + ".");
        }
        StringBuffer url = new StringBuffer();
        url.append("jdbc:sqlite:").append(databaseName);
        return url.toString();
    }

    @Override
    protected ColumnInfo buildColumn(MetadataRow metadataRow, List<String> list, String catalogName, String schemaName, String tableName) throws Exception {
        String catalog = metadataRow.getStringOrDefault("TABLE_CAT", catalogName);
        String schema = metadataRow.getStringOrDefault("TABLE_SCHEM", schemaName);
        String table = metadataRow.getStringOrDefault("TABLE_NAME", tableName);
        String name = metadataRow.getString("COLUMN_NAME");
        String systemDataTypeName = metadataRow.getString("TYPE_NAME");
        int jdbcDataType = TypeNames.toSqlType(systemDataTypeName);
        // bigint and blob type names are mapped explicitly
        if (StringUtils.equalsIgnoreCase(systemDataTypeName, "bigint")) {
            jdbcDataType = -5;
        } else if (StringUtils.equalsIgnoreCase(systemDataTypeName, "blob")) {
            jdbcDataType = -2;
        }
        int systemDataType = this.normalizeSqlType(metadataRow.getIntOrDefault("DATA_TYPE", -99));
        if (jdbcDataType != systemDataType) {
            systemDataType = jdbcDataType;
        }
        String dataTypeNullable = this.getSearchableValue(metadataRow.getIntOrDefault("DATA_TYPE", -99), systemDataTypeName);
        ArrayList<String> columnProperties = new ArrayList<String>();
        columnProperties.add("SystemDataType");
        columnProperties.add(systemDataTypeName);
        columnProperties.add("isSearchable");
        columnProperties.add(dataTypeNullable);
        int length = metadataRow.getIntOrDefault("COLUMN_SIZE", 2000);
        return new ColumnInfo(metadataRow.getInt("ORDINAL_POSITION"), catalog, schema, table, name, systemDataType, 0, length, ColumnSizer.displaySize(systemDataType, length), metadataRow.getInt("DECIMAL_DIGITS"), metadataRow.getBoolean("IS_GENERATEDCOLUMN"), true, false, StringUtils.parseBoolean(metadataRow.getString("IS_NULLABLE"), metadataRow.getInt("NULLABLE") == 1), metadataRow.getBoolean("ISREADONLY"), this.containsAny(list, name), StringUtils.parseBoolean(metadataRow.getString("IS_AUTOINCREMENT"), false), metadataRow.getString("REMARKS"), null, columnProperties);
    }

    @Override
    protected PrimaryKeyInfo buildPrimaryKey(MetadataRow metadataRow, String catalog, String schema) throws Exception {
        return new PrimaryKeyInfo(metadataRow.getShort("KEY_SEQ"), metadataRow.getString("PK_NAME"), this.getDefaultCatalog(metadataRow), this.getDefaultSchema(metadataRow), metadataRow.getString("TABLE_NAME"), metadataRow.getString("COLUMN_NAME"), null);
    }

    @Override
    protected ForeignKeyInfo buildForeignKey(MetadataRow metadataRow, String catalog, String schema) throws Exception {
        return new ForeignKeyInfo(metadataRow.getShort("KEY_SEQ"), this.getDefaultCatalog(metadataRow), this.getDefaultSchema(metadataRow), metadataRow.getString("PKTABLE_NAME"), metadataRow.getString("PKCOLUMN_NAME"), this.getDefaultCatalog(metadataRow), this.getDefaultSchema(metadataRow), metadataRow.getString("FKTABLE_NAME"), metadataRow.getString("FKCOLUMN_NAME"), metadataRow.getString("PK_NAME"), metadataRow.getString("FK_NAME"), metadataRow.getInt("DEFERRABILITY"), null);
    }

    @Override
    protected String buildMaxQuery(String columnName, String catalog, String schema, String tableName) throws Exception {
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
        return systemDataType;
    }

    @Override
    public Object convertValue(Object value, int colType, int colLen) throws Exception {
        if (value == null) {
            return null;
        }
        if (colType == 92) {
            if (value instanceof ZonedTime) {
                return ((ZonedTime)value).toString();
            }
            if (value instanceof Time) {
                return this.timeFormat.format(value);
            }
        }
        // booleans are written as 1 or 0
        if (colType == 16 && value instanceof Boolean) {
            value = (Boolean)value != false ? 1 : 0;
        }
        return super.convertValue(value, colType, colLen);
    }

    @Override
    protected LoggerBase createLogger() {
        String logLevelString = this.connectionProperties.getProperty("Verbosity");
        int logLevel = 1;
        try {
            if (!StringUtils.isNullOrEmpty(logLevelString)) {
                logLevel = StringUtils.parseInt(logLevelString, 1);
            }
        }
        catch (MetadataException e) {
            // an invalid value keeps the default level
        }
        return new VerbosityLogger(this, this.connectionProperties.getLogFile(), logLevel, 2);
    }

    @Override
    protected Vector buildTypeInfo() {
        Vector<TypeInfoEntry> typeInfo = new Vector<TypeInfoEntry>();
        TypeInfoEntry entry1 = new TypeInfoEntry();
        entry1.nativeTypeName = "TEXT";
        entry1.dataType = 12;
        entry1.precision = Integer.MAX_VALUE;
        entry1.castTypeName = "TEXT";
        entry1.createParams = null;
        entry1.typeName = "VARCHAR";
        entry1.nullable = true;
        entry1.searchable = true;
        entry1.literalPrefix = null;
        entry1.literalSuffix = null;
        typeInfo.add(entry1);
        TypeInfoEntry entry2 = new TypeInfoEntry();
        entry2.nativeTypeName = "TEXT";
        entry2.baseType = 12;
        entry2.dataType = 1;
        entry2.precision = Integer.MAX_VALUE;
        entry2.castTypeName = "TEXT";
        entry2.createParams = null;
        entry2.typeName = "CHAR";
        entry2.nullable = true;
        entry2.searchable = true;
        entry2.literalPrefix = null;
        entry2.literalSuffix = null;
        typeInfo.add(entry2);
        TypeInfoEntry entry3 = new TypeInfoEntry();
        entry3.nativeTypeName = "INT";
        entry3.dataType = 16;
        entry3.precision = 10;
        entry3.castTypeName = "INT";
        entry3.createParams = null;
        entry3.typeName = "BIT";
        entry3.nullable = true;
        entry3.searchable = true;
        entry3.literalPrefix = null;
        entry3.literalSuffix = null;
        typeInfo.add(entry3);
        TypeInfoEntry entry4 = new TypeInfoEntry();
        entry4.nativeTypeName = "BLOB";
        entry4.dataType = -2;
        entry4.precision = Integer.MAX_VALUE;
        entry4.castTypeName = "BLOB";
        entry4.createParams = null;
        entry4.typeName = "BINARY";
        entry4.nullable = true;
        entry4.searchable = true;
        entry4.literalPrefix = null;
        entry4.literalSuffix = null;
        typeInfo.add(entry4);
        TypeInfoEntry entry5 = new TypeInfoEntry();
        entry5.nativeTypeName = "BLOB";
        entry5.dataType = -3;
        entry5.precision = Integer.MAX_VALUE;
        entry5.castTypeName = "BLOB";
        entry5.createParams = null;
        entry5.typeName = "VARBINARY";
        entry5.nullable = true;
        entry5.searchable = true;
        entry5.literalPrefix = null;
        entry5.literalSuffix = null;
        typeInfo.add(entry5);
        TypeInfoEntry entry6 = new TypeInfoEntry();
        entry6.nativeTypeName = "BIGINT";
        entry6.dataType = -5;
        entry6.precision = 10;
        entry6.castTypeName = "BIGINT";
        entry6.createParams = null;
        entry6.typeName = "BIGINT";
        entry6.nullable = true;
        entry6.searchable = true;
        entry6.literalPrefix = null;
        entry6.literalSuffix = null;
        typeInfo.add(entry6);
        TypeInfoEntry entry7 = new TypeInfoEntry();
        entry7.nativeTypeName = "INT";
        entry7.dataType = 4;
        entry7.precision = 10;
        entry7.castTypeName = "INT";
        entry7.createParams = null;
        entry7.typeName = "INTEGER";
        entry7.nullable = true;
        entry7.searchable = true;
        entry7.literalPrefix = null;
        entry7.literalSuffix = null;
        typeInfo.add(entry7);
        TypeInfoEntry entry8 = new TypeInfoEntry();
        entry8.nativeTypeName = "INT";
        entry8.dataType = 5;
        entry8.precision = 10;
        entry8.castTypeName = "INT";
        entry8.createParams = null;
        entry8.typeName = "SMALLINT";
        entry8.nullable = true;
        entry8.searchable = true;
        entry8.literalPrefix = null;
        entry8.literalSuffix = null;
        typeInfo.add(entry8);
        TypeInfoEntry entry9 = new TypeInfoEntry();
        entry9.nativeTypeName = "REAL";
        entry9.dataType = 6;
        entry9.precision = 53;
        entry9.castTypeName = "REAL";
        entry9.createParams = null;
        entry9.typeName = "FLOAT";
        entry9.nullable = true;
        entry9.searchable = true;
        entry9.literalPrefix = null;
        entry9.literalSuffix = null;
        typeInfo.add(entry9);
        TypeInfoEntry entry10 = new TypeInfoEntry();
        entry10.nativeTypeName = "REAL";
        entry10.dataType = 8;
        entry10.precision = 53;
        entry10.castTypeName = "REAL";
        entry10.createParams = null;
        entry10.typeName = "DOUBLE";
        entry10.nullable = true;
        entry10.searchable = true;
        entry10.literalPrefix = null;
        entry10.literalSuffix = null;
        typeInfo.add(entry10);
        TypeInfoEntry entry11 = new TypeInfoEntry();
        entry11.nativeTypeName = "REAL";
        entry11.dataType = 3;
        entry11.precision = 53;
        entry11.castTypeName = "REAL";
        entry11.createParams = null;
        entry11.typeName = "DECIMAL";
        entry11.nullable = true;
        entry11.searchable = true;
        entry11.literalPrefix = null;
        entry11.literalSuffix = null;
        typeInfo.add(entry11);
        TypeInfoEntry entry12 = new TypeInfoEntry();
        entry12.nativeTypeName = "DATE";
        entry12.dataType = 91;
        entry12.precision = 3;
        entry12.castTypeName = "DATE";
        entry12.createParams = null;
        entry12.typeName = "DATE";
        entry12.nullable = true;
        entry12.searchable = true;
        entry12.literalPrefix = null;
        entry12.literalSuffix = null;
        typeInfo.add(entry12);
        TypeInfoEntry entry13 = new TypeInfoEntry();
        entry13.nativeTypeName = "DATETIME";
        entry13.dataType = 92;
        entry13.precision = 5;
        entry13.castTypeName = "DATETIME";
        entry13.createParams = null;
        entry13.typeName = "TIME";
        entry13.nullable = true;
        entry13.searchable = true;
        entry13.literalPrefix = null;
        entry13.literalSuffix = null;
        typeInfo.add(entry13);
        TypeInfoEntry entry14 = new TypeInfoEntry();
        entry14.nativeTypeName = "DATETIME";
        entry14.dataType = 93;
        entry14.precision = 8;
        entry14.castTypeName = "DATETIME";
        entry14.createParams = null;
        entry14.typeName = "TIMESTAMP";
        entry14.nullable = true;
        entry14.searchable = true;
        entry14.literalPrefix = null;
        entry14.literalSuffix = null;
        typeInfo.add(entry14);
        TypeInfoEntry entry15 = new TypeInfoEntry();
        entry15.nativeTypeName = "BLOB";
        entry15.dataType = 66647;
        entry15.baseType = 2004;
        entry15.precision = 16;
        entry15.castTypeName = "BLOB";
        entry15.createParams = null;
        entry15.typeName = "UUID";
        entry15.nullable = false;
        entry15.searchable = false;
        entry15.literalPrefix = null;
        entry15.literalSuffix = null;
        typeInfo.add(entry15);
        return typeInfo;
    }

    @Override
    protected int normalizeSqlType(int systemDataType) {
        return super.normalizeSqlType(systemDataType);
    }

    @Override
    public String getQualifiedTableName(TableName tableName) throws Exception {
        return super.getQualifiedTableName(TableName.builder(null, null, tableName.getTable()).withAlias(null).build());
    }

    @Override
    protected Hashtable parseUrlProperties(String url) throws Exception {
        Hashtable<String, String> urlProperties = null;
        String normalizedUrl = this.stripUrlPrefix(url, urlPrefixes);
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
        switch (colType) {
            case 93: {
                return this.readValue(resultSet, colIndex, this.timestampMapping);
            }
            case 92: {
                return ZonedTime.fromTime(resultSet.getTime(colIndex + 1));
            }
        }
        return super.readValue(resultSet, colIndex, colType);
    }

    private boolean containsAny(List<String> list, String name) {
        if (list != null) {
            for (String value : list) {
                if (value == null || value.indexOf(name) <= -1) continue;
                return true;
            }
        }
        return false;
    }

    public static boolean isSqliteConnection(String connectionUrl) {
        return !StringUtils.isNullOrEmpty(connectionUrl) && (StringUtils.containsIgnoreCase(connectionUrl, "sqlite") || StringUtils.containsIgnoreCase(connectionUrl, "org.sqlite.JDBC"));
    }

    class SqliteDialect extends SqlTransformer {
        public SqliteDialect(JdbcProvider jdbcProvider, boolean allowSubqueries, boolean allowJoins) {
            super(jdbcProvider, allowSubqueries, allowJoins);
        }

        @Override
        protected MappedExpression rewriteFunctionExpr(MappedExpression expression) throws Exception {
            if (expression instanceof ExpressionFunction) {
                ExpressionFunction fn = (ExpressionFunction)expression;
                // INDEXOF becomes INSTR shifted down by one
                if (StringUtils.equalsIgnoreCase(fn.getName(), "INDEXOF")) {
                    ExpressionFunction instrFn = new ExpressionFunction("INSTR", fn.getArguments(), fn.getQualifier(), fn.isDistinct(), fn.getPosition());
                    return new BinaryExpr(ArithmeticOp.MINUS, instrFn, new ExpressionSource(LiteralType.NUMBER, "1"));
                }
            }
            return super.rewriteFunctionExpr(expression);
        }

        @Override
        protected Expression rewriteDerivedExpr(Expression expression) throws Exception {
            if (expression instanceof ExpressionFunction) {
                ExpressionFunction fn = (ExpressionFunction)expression;
                if (StringUtils.equalsIgnoreCase(fn.getName(), "INDEXOF")) {
                    ExpressionFunction instrFn = new ExpressionFunction("INSTR", fn.getArguments(), fn.getQualifier(), fn.isDistinct(), fn.getPosition());
                    return new WrappedExpr(new BinaryExpr(ArithmeticOp.MINUS, instrFn, new ExpressionSource(LiteralType.NUMBER, "1")));
                }
            }
            return super.rewriteDerivedExpr(expression);
        }

        @Override
        protected DataTypeMapping rewriteCollation(DataTypeMapping columnMapping) throws Exception {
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
