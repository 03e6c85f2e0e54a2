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
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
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
    public CatalogInfo[] getCatalogs() throws Exception {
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
        if (catalog == null || StringUtils.equalsIgnoreCase(catalog, "CData")) {
            this.log(StringUtils.format("Single Schema. Catalog:{0}, Schema:{1}", new String[]{"CData", this.getPlatformName()}), 5);
            return new SchemaInfo[]{new SchemaInfo("CData", this.getPlatformName(), null)};
        }
        return new SchemaInfo[0];
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return this.loadPrimaryKeys(table);
    }

    @Override
    public ForeignKeyInfo[] listForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
        return this.loadForeignKeys(table, direction);
    }

    @Override
    public AlterColumnResult alterColumn(TableSpec spec, TableName tableName, AlterOptions clientSettings) throws Exception {
        AlterOptions currentSpec = clientSettings.copy();
        if (currentSpec.hasFlag(1)) {
            if (currentSpec.hasOption(32)) {
                currentSpec.optionBits &= ~0x20;
                this.addWarning(2, Messages.alterColumnDisabled.format(this.getLocale()), "The column data type alteration is disabled.", new Object[0]);
            }
            if (currentSpec.hasOption(16)) {
                currentSpec.optionBits &= ~0x10;
                this.addWarning(2, Messages.alterColumnDisabled.format(this.getLocale()), "The column size alteration is disabled.", new Object[0]);
            }
        }
        return super.alterColumn(spec, tableName, currentSpec);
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
    public TableName copyTableStructure(TableName srcTableName, TableName destTableName, boolean overwrite, AlterOptions clientSettings) throws Exception {
        String tableName = this.normalizeIdentifier(destTableName.getName());
        TableName copyTableName = TableName.builder(this.normalizeIdentifier(destTableName.getCatalog()), this.normalizeIdentifier(destTableName.getSchema()), tableName).build();
        String copySql = this.getQualifiedTableName(copyTableName);
        String selectSql = this.getQualifiedTableName(srcTableName);
        if (overwrite) {
            String dropSQL = StringUtils.format("DROP TABLE IF EXISTS {0};\n", new String[]{copySql});
            this.execute(new QueryCommand(new QueryText(dropSQL, null, QueryKind.DROP), 1), null, 0);
        }
        String createSQL = StringUtils.format("CREATE TABLE {0} AS SELECT * FROM {1} WHERE 1=0;", new String[]{copySql, selectSql});
        this.execute(new QueryCommand(new QueryText(createSQL, null, QueryKind.CREATE), 1), null, 0);
        return copyTableName;
    }

    @Override
    public String getPlatformName() {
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
        return this.getPlatformName();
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
        if (!new File(databaseName).exists()) {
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
        Vector<TypeInfoEntry> typeInfo = new Vector<TypeInfoEntry>();
        TypeInfoEntry entry1 = new TypeInfoEntry();
        entry1.typeName = "TEXT";
        entry1.dataType = 12;
        entry1.columnSize = Integer.MAX_VALUE;
        entry1.createFormat = "TEXT";
        entry1.createParams = null;
        entry1.localTypeName = "VARCHAR";
        entry1.fixedLength = true;
        entry1.simpleType = true;
        entry1.defaultPrecision = null;
        entry1.defaultScale = null;
        typeInfo.add(entry1);
        TypeInfoEntry entry2 = new TypeInfoEntry();
        entry2.typeName = "TEXT";
        entry2.baseType = 12;
        entry2.dataType = 1;
        entry2.columnSize = Integer.MAX_VALUE;
        entry2.createFormat = "TEXT";
        entry2.createParams = null;
        entry2.localTypeName = "CHAR";
        entry2.fixedLength = true;
        entry2.simpleType = true;
        entry2.defaultPrecision = null;
        entry2.defaultScale = null;
        typeInfo.add(entry2);
        TypeInfoEntry entry3 = new TypeInfoEntry();
        entry3.typeName = "INT";
        entry3.dataType = 16;
        entry3.columnSize = 10;
        entry3.createFormat = "INT";
        entry3.createParams = null;
        entry3.localTypeName = "BIT";
        entry3.fixedLength = true;
        entry3.simpleType = true;
        entry3.defaultPrecision = null;
        entry3.defaultScale = null;
        typeInfo.add(entry3);
        TypeInfoEntry entry4 = new TypeInfoEntry();
        entry4.typeName = "BLOB";
        entry4.dataType = -2;
        entry4.columnSize = Integer.MAX_VALUE;
        entry4.createFormat = "BLOB";
        entry4.createParams = null;
        entry4.localTypeName = "BINARY";
        entry4.fixedLength = true;
        entry4.simpleType = true;
        entry4.defaultPrecision = null;
        entry4.defaultScale = null;
        typeInfo.add(entry4);
        TypeInfoEntry entry5 = new TypeInfoEntry();
        entry5.typeName = "BLOB";
        entry5.dataType = -3;
        entry5.columnSize = Integer.MAX_VALUE;
        entry5.createFormat = "BLOB";
        entry5.createParams = null;
        entry5.localTypeName = "VARBINARY";
        entry5.fixedLength = true;
        entry5.simpleType = true;
        entry5.defaultPrecision = null;
        entry5.defaultScale = null;
        typeInfo.add(entry5);
        TypeInfoEntry entry6 = new TypeInfoEntry();
        entry6.typeName = "BIGINT";
        entry6.dataType = -5;
        entry6.columnSize = 10;
        entry6.createFormat = "BIGINT";
        entry6.createParams = null;
        entry6.localTypeName = "BIGINT";
        entry6.fixedLength = true;
        entry6.simpleType = true;
        entry6.defaultPrecision = null;
        entry6.defaultScale = null;
        typeInfo.add(entry6);
        TypeInfoEntry entry7 = new TypeInfoEntry();
        entry7.typeName = "INT";
        entry7.dataType = 4;
        entry7.columnSize = 10;
        entry7.createFormat = "INT";
        entry7.createParams = null;
        entry7.localTypeName = "INTEGER";
        entry7.fixedLength = true;
        entry7.simpleType = true;
        entry7.defaultPrecision = null;
        entry7.defaultScale = null;
        typeInfo.add(entry7);
        TypeInfoEntry entry8 = new TypeInfoEntry();
        entry8.typeName = "INT";
        entry8.dataType = 5;
        entry8.columnSize = 10;
        entry8.createFormat = "INT";
        entry8.createParams = null;
        entry8.localTypeName = "SMALLINT";
        entry8.fixedLength = true;
        entry8.simpleType = true;
        entry8.defaultPrecision = null;
        entry8.defaultScale = null;
        typeInfo.add(entry8);
        TypeInfoEntry entry9 = new TypeInfoEntry();
        entry9.typeName = "REAL";
        entry9.dataType = 6;
        entry9.columnSize = 53;
        entry9.createFormat = "REAL";
        entry9.createParams = null;
        entry9.localTypeName = "FLOAT";
        entry9.fixedLength = true;
        entry9.simpleType = true;
        entry9.defaultPrecision = null;
        entry9.defaultScale = null;
        typeInfo.add(entry9);
        TypeInfoEntry entry10 = new TypeInfoEntry();
        entry10.typeName = "REAL";
        entry10.dataType = 8;
        entry10.columnSize = 53;
        entry10.createFormat = "REAL";
        entry10.createParams = null;
        entry10.localTypeName = "DOUBLE";
        entry10.fixedLength = true;
        entry10.simpleType = true;
        entry10.defaultPrecision = null;
        entry10.defaultScale = null;
        typeInfo.add(entry10);
        TypeInfoEntry entry11 = new TypeInfoEntry();
        entry11.typeName = "REAL";
        entry11.dataType = 3;
        entry11.columnSize = 53;
        entry11.createFormat = "REAL";
        entry11.createParams = null;
        entry11.localTypeName = "DECIMAL";
        entry11.fixedLength = true;
        entry11.simpleType = true;
        entry11.defaultPrecision = null;
        entry11.defaultScale = null;
        typeInfo.add(entry11);
        TypeInfoEntry entry12 = new TypeInfoEntry();
        entry12.typeName = "DATE";
        entry12.dataType = 91;
        entry12.columnSize = 3;
        entry12.createFormat = "DATE";
        entry12.createParams = null;
        entry12.localTypeName = "DATE";
        entry12.fixedLength = true;
        entry12.simpleType = true;
        entry12.defaultPrecision = null;
        entry12.defaultScale = null;
        typeInfo.add(entry12);
        TypeInfoEntry entry13 = new TypeInfoEntry();
        entry13.typeName = "DATETIME";
        entry13.dataType = 92;
        entry13.columnSize = 5;
        entry13.createFormat = "DATETIME";
        entry13.createParams = null;
        entry13.localTypeName = "TIME";
        entry13.fixedLength = true;
        entry13.simpleType = true;
        entry13.defaultPrecision = null;
        entry13.defaultScale = null;
        typeInfo.add(entry13);
        TypeInfoEntry entry14 = new TypeInfoEntry();
        entry14.typeName = "DATETIME";
        entry14.dataType = 93;
        entry14.columnSize = 8;
        entry14.createFormat = "DATETIME";
        entry14.createParams = null;
        entry14.localTypeName = "TIMESTAMP";
        entry14.fixedLength = true;
        entry14.simpleType = true;
        entry14.defaultPrecision = null;
        entry14.defaultScale = null;
        typeInfo.add(entry14);
        TypeInfoEntry entry15 = new TypeInfoEntry();
        entry15.typeName = "BLOB";
        entry15.dataType = 66647;
        entry15.baseType = 2004;
        entry15.columnSize = 16;
        entry15.createFormat = "BLOB";
        entry15.createParams = null;
        entry15.localTypeName = "UUID";
        entry15.fixedLength = false;
        entry15.simpleType = false;
        entry15.defaultPrecision = null;
        entry15.defaultScale = null;
        typeInfo.add(entry15);
        return typeInfo;
    }

    @Override
    protected int normalizeSqlType(int systemDataType) {
        return super.normalizeSqlType(systemDataType);
    }

    @Override
    public String getQualifiedTableName(TableName tableName) throws Exception {
        return super.getQualifiedTableName(TableName.builder(null, null, tableName.getName()).setAlias(null).build());
    }

    @Override
    protected Hashtable parseConnectionUrl(String url) throws Exception {
        Hashtable<String, String> urlProperties = null;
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
        if (list != null) {
            for (String value : list) {
                if (value == null || !value.equals(name)) continue;
                return true;
            }
        }
        return false;
    }

    public static boolean accepts(String connectionUrl) {
        return !StringUtils.isNullOrEmpty(connectionUrl) && (StringUtils.contains(connectionUrl, "sqlite", true) || StringUtils.contains(connectionUrl, "org.sqlite.JDBC", true));
    }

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
                    return new BinaryExpr(ArithmeticOp.MINUS, instrFn, new ExpressionSource(LiteralType.NUMBER, "1"));
                }
            }
            return super.rewriteFunction(expression);
        }

        @Override
        protected Expression rewriteExpression(Expression expression) throws Exception {
            if (expression instanceof ExpressionFunction) {
                ExpressionFunction fn = (ExpressionFunction)expression;
                if (StringUtils.equalsIgnoreCase(fn.getName(), "INDEXOF")) {
                    ExpressionFunction instrFn = new ExpressionFunction("INSTR", fn.getQualifier(), fn.getParams(), fn.hasAlias(), fn.getWindowSpec());
                    return new WrappedExpr(new BinaryExpr(ArithmeticOp.MINUS, instrFn, new ExpressionSource(LiteralType.NUMBER, "1")));
                }
            }
            return super.rewriteExpression(expression);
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
