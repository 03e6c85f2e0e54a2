/*
 * Adapts a generic JDBC provider to an embedded Derby database file. Connection URLs are parsed
 * and built around a single database path. Metadata calls normalize their filters before
 * delegating to the base class, and they report one fixed catalog with no procedures or functions.
 * Column alterations, merges and table copies become Derby SQL that runs through execute. Values
 * and types are adjusted on the way in and out by the type-code overrides, the loadTypes table and
 * the inner SqlTransformer, which rewrites INDEXOF calls and LIMIT/OFFSET. The inner logger flags
 * columns whose source is longer than the destination.
 */
package AltaVia;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class DerbyDriver extends JdbcProvider
{
    /**
     * Prefix list handed to stripPrefix in parseConnectionUrl before the database path is split
     * off.
     */
    private final static String[] URL_PREFIXES = new String[] {"jdbc:derby:"};

    public DerbyDriver(ConnectionSettings settings)
    {
        super(settings);
    }

    @Override
    public ProviderSettings getSettings() {
        // Starts from the base settings and writes the result back into the inherited settings
        // field, so later reads of that field see these values. The path property name file is the
        // key under which parseConnectionUrl stores the database path.
        settings = super.getSettings();
        settings.pathPropertyNames = new String[] {"file"};
        // Marked embedded and local, matching the embedded driver class that loadDriver loads for
        // a database given as a file path.
        settings.isEmbedded = true;
        settings.isLocal = true;

        settings.supportsDescendingIndexes = false;

        return settings;
    }

    /**
     * Returns exactly one catalog, whatever the database holds, under the same fixed name that
     * getDefaultCatalog and getDefaultSchema return.
     */
    @Override
    public CatalogInfo[] getCatalogs() throws Exception{
        ensureConnected();

        final String MSG = "Invoking getCatalogs()";
        log(MSG, 5);

        // With Derby we only get one catalog. (We will name it CData)
        CatalogInfo[] catalogs = new CatalogInfo[] { new CatalogInfo("CData", null) };

        log("Single Catalog:CData", 5);

        return catalogs;
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception
    {
        ensureConnected();

        final String MSG = StringUtils.format("Invoking getSchemas({0})", new String[] {catalog});
        log(MSG, 5);
        // The schema pattern is null, which under the JDBC DatabaseMetaData contract leaves
        // schemas unfiltered, so every schema of the given catalog is listed.
        return toSchemas(new MetadataRow(connection.getMetaData().getSchemas(catalog, null)), catalog);
    }
    
    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table, String ignored) throws Exception
    {
        // When metadataOptions asks for it, both the table and schema filters go through
        // StringUtils.normalizeFilter before the base lookup. The last argument is replaced by
        // null.
        table = (metadataOptions.normalizeFilters() ? StringUtils.normalizeFilter(table) : table);
        schema = (metadataOptions.normalizeFilters() ? StringUtils.normalizeFilter(schema) : schema);
        return super.getColumns(catalog, schema, table, null);
    }
    
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
    {
    	// Same filter normalization as getColumns, applied before the base primary-key lookup.
    	table = (metadataOptions.normalizeFilters() ? StringUtils.normalizeFilter(table) : table);
        schema = (metadataOptions.normalizeFilters() ? StringUtils.normalizeFilter(schema) : schema);
        return super.getPrimaryKeys(catalog, schema, table);
    }

    @Override
    public MetadataEntry[] getIndexes(String catalog, String schema, String table) throws Exception 
    {
        // Same normalization again, here for the base index lookup.
        schema = (metadataOptions.normalizeFilters() ? StringUtils.normalizeFilter(schema) : schema);
        table = (metadataOptions.normalizeFilters() ? StringUtils.normalizeFilter(table) : table);
    	return super.getIndexes(catalog, schema, table);
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedureNameMask) throws Exception
    {
        // Reports no procedures for any filter.
        return new ProcedureInfo[0];
    }
    
    @Override
    public MetadataEntry[] getFunctions(String catalog, String schema, String functionNameMask) throws Exception 
    {
        // Reports no functions for any filter.
        return new MetadataEntry[0];
    }
    
    // ********************************************************************************
    // SQL Statement Processing & Routing!
    // ********************************************************************************

    @Override
    public String toSql(SqlNode node) throws Exception {
        // RENAME statements are written out directly:
        if ((node != null) && (node instanceof RenameTableNode)) {

            RenameTableNode renameTableNode = (RenameTableNode) node;

            // Only a TableRef target gets the direct text; any other target falls through to the
            // general generator below. For source S and target T the result is RENAME TABLE
            // followed by S qualified with getQualifiedTableName, then TO and T's name quoted with
            // quoteIdentifier, so only the source is qualified.
            if (renameTableNode.getTarget() instanceof TableRef) {
                TableRef targetRef = (TableRef) (renameTableNode.getTarget());

                return StringUtils.format("RENAME TABLE {0} TO {1}", new String[] {getQualifiedTableName(renameTableNode.getSource()), quoteIdentifier(targetRef.getName())});
            }
        }

        QueryText queryText = new QueryText(node);
        // When a listener is set, it is handed the QueryText before sqlGenerator.generate runs on
        // that same object.
        if (queryListener != null)
            queryListener.onQuery(queryText);
        return sqlGenerator.generate(queryText);
    }

    @Override
    public AlterColumnResult alterColumn(TableSpec columnDef, TableName table, AlterOptions options) throws Exception
    {
        // Data type and size changes are removed from the alteration and reported as warnings.
        AlterOptions newOptions = options.copy();
        // The change bits are inspected only when flag 1 is set. hasOption(32) and the mask 0x20
        // address the same bit, as do 16 and 0x10. Example: optionBits 0x30 loses both bits, ends
        // at 0 and adds two warnings, and the base alterColumn then receives the reduced options.
        // The bits are cleared on the object returned by copy(), not on options.
        if (newOptions.hasFlag(1))
        {
            if (newOptions.hasOption(32)) { // If we have a data type CHANGE:
                newOptions.optionBits &= ~0x20;
                addWarning(2, Messages.alterColumnDisabled.format(getLocale()),  "The column data type alteration is disabled.", new Object[0]);
            }

            if (newOptions.hasOption(16))  {// If we have a column Size CHANGE:
                newOptions.optionBits &= ~0x10;
                addWarning(2, Messages.alterColumnDisabled.format(getLocale()),  "The column size alteration is disabled.", new Object[0]);
            }
        }

        return super.alterColumn(columnDef, table, newOptions);
    }

    @Override
    public void mergeTable(TableName sourceTable, TableName targetTable, AlterOptions options) throws Exception
    {
        // Fails before any metadata is read when supportsMerge reports false.
        if (! supportsMerge())
            throw new UnsupportedFeatureException(Messages.format("The merge operation is not supported in {0} data base.", new Object[] {getPlatformName()}));

        String tableName = normalizeIdentifier(targetTable.getName());
        // Every part of the target name is normalized with normalizeIdentifier. That normalized
        // name is used both for the column lookup and in the generated MERGE, while the source
        // name is qualified as passed in.
        targetTable = TableName.builder(normalizeIdentifier(targetTable.getCatalog()), normalizeIdentifier(targetTable.getSchema()), tableName).build();

        // Collect the column names and the indexes of the match columns:
        ColumnInfo[] columnsMetadata = getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
        List<String> targetColumns = new ArrayList();
        List<Integer> matchColumnIndexes = new ArrayList();
        // i is the zero-based position of each column in the metadata array, so a key column's
        // entry in matchedColumns is its index in targetColumns. Example: columns ID, NAME, AGE,
        // with only ID accepted by MergeKeys.isKeyColumn, give targetColumns [ID, NAME, AGE] and
        // matchedColumns [0]. With no key columns the array is empty.
        int i = 0;
        for (ColumnInfo columnMetadata:columnsMetadata) {
            targetColumns.add(columnMetadata.getName());
            if (MergeKeys.isKeyColumn(columnMetadata, options))
                matchColumnIndexes.add(i);
            i++;
        }
        // Unboxed into an int array because buildMergeStatement takes int positions.
        int[] matchedColumns = new int[matchColumnIndexes.size()];
        for (i=0; i<matchedColumns.length; i++)
            matchedColumns[i] = matchColumnIndexes.get(i);

        String mergeSql = sqlGenerator.buildMergeStatement(getQualifiedTableName(targetTable), getQualifiedTableName(sourceTable), targetColumns, matchedColumns);

        QueryCommand updateCommand = new QueryCommand(new QueryText(mergeSql, null, QueryKind.UNKNOWN), 1);
        // Executed with no result handler, since a MERGE yields no rows to read.
        execute(updateCommand, null, 0);
    }

    @Override
    public TableName copyTableStructure(TableName fromTable, TableName toTable, boolean replaceTable, AlterOptions options) throws Exception
    {
        String tableName = normalizeIdentifier(toTable.getName());

        // The normalized name is what gets created and returned, so callers should use the return
        // value rather than the toTable they passed.
        toTable = TableName.builder(normalizeIdentifier(toTable.getCatalog()), normalizeIdentifier(toTable.getSchema()), tableName).build();

        // dropTable swallows every exception, so replacing a table that does not exist yet still
        // continues to the CREATE.
        if (replaceTable)
            dropTable(toTable);  // Errors while dropping are ignored.

        // WITH NO DATA has Derby create the columns of the SELECT without copying any rows.
        // Example: copying A to B runs CREATE TABLE with B's qualified name AS SELECT * FROM A's
        // qualified name WITH NO DATA.
        String sql = StringUtils.format("CREATE TABLE {0} AS SELECT * FROM {1} WITH NO DATA", new String[] {getQualifiedTableName(toTable), getQualifiedTableName(fromTable)});
        final QueryCommand queryCommand = new QueryCommand(new QueryText(sql, null, QueryKind.UNKNOWN), 1);
        execute(queryCommand, null, 0);

        return toTable;
    }

    // ********************************************************************************
    // DETAILS
    // ********************************************************************************
    @Override
    public String getPlatformName() {return "Derby";}

    @Override
    protected DriverProvider loadDriver(String jdbcUrl, String user, HashMap<String, String> explicitProperties) throws Exception
    {
        // The URL, user and properties are ignored; the same embedded driver class is loaded by
        // name every time.
        return DriverProvider.forClassName("org.apache.derby.jdbc.EmbeddedDriver");
    }

    @Override
    protected SqlTransformer createDialect() {
        // false and true go to the parameters named useSquareBrackets and donotEscapeLiterals.
        return new DerbySqlRewriter(this, false, true);
    }

    @Override
    protected String getDefaultCatalog(MetadataRow catalogsRow) throws Exception{
        // Ignores the metadata row and returns the single name that getCatalogs reports;
        // getDefaultSchema below does the same for schemas.
        return "CData";
    }

    @Override
    protected String getDefaultSchema(MetadataRow schemaRow) throws Exception {
        return "CData";
    }
    
    @Override
    protected String buildConnectionUrl(HashMap <String,String> properties) throws Exception
    {
        // database takes priority, and datasource is read only when database is null. An empty
        // database value is therefore rejected below instead of falling back.
        String databaseFile = properties.get("database");
        if(databaseFile == null)
            databaseFile = properties.get("datasource");
        if((databaseFile == null) || (databaseFile.length() <=0))
            throw new MetadataException("Derby", "You must provide a value for the database to connect to.");
        
        // See if the database was created:
        if (!new File(databaseFile).exists())
            throw new MetadataException("Derby", "The specified database could not be found: " + databaseFile + ".");
        
        // Only the path is added to the URL, with no other properties. Example: database /data/db
        // gives jdbc:derby:/data/db.
        StringBuffer url = new StringBuffer();
        url.append("jdbc:derby:").append(databaseFile);
        
        return url.toString();
    }

    @Override
    protected ColumnInfo buildColumn(MetadataRow columnRow, List<String> keyColumns, String catalog, String schema, String table) throws Exception
    {
        // Values in the metadata row win; the passed catalog, schema and table are used only as
        // defaults when the row lacks them.
        catalog = columnRow.getStringOrDefault("TABLE_CAT", catalog);
        schema = columnRow.getStringOrDefault("TABLE_SCHEM", schema);
        table = columnRow.getStringOrDefault("TABLE_NAME", table);
		
        String columnName = columnRow.getString("COLUMN_NAME");

        String dataTypeName = columnRow.getString("TYPE_NAME");
        
        // A missing DATA_TYPE reads as -99 before normalizeSqlType maps it. getSearchableValue
        // below receives the raw code, not the normalized one.
        int dataType = normalizeSqlType(columnRow.getIntOrDefault("DATA_TYPE", -99));

        String nativeTypeName = getSearchableValue(columnRow.getIntOrDefault("DATA_TYPE", -99), dataTypeName);

        // COLUMN_SIZE defaults to 2000, and this precision also feeds ColumnSizer.displaySize.
        int precision = columnRow.getIntOrDefault("COLUMN_SIZE", 2000);           // Get precision
        // The list alternates names and values: SystemDataType with the driver's type name, then
        // isSearchable with the getSearchableValue result.
        List<String> extendedProperties = new ArrayList();
        extendedProperties.add("SystemDataType");
        extendedProperties.add(dataTypeName);                       // The original dataType as returned by the Derby driver.
        extendedProperties.add("isSearchable");
        extendedProperties.add(nativeTypeName);

        // canUpdate is always true and searchable always false here. nullable parses IS_NULLABLE
        // with NULLABLE == 1 as the default argument. isKeyColumn uses List.contains, so it needs
        // an exact, case-sensitive match of the column name.
        return new ColumnInfo(
                    /*ordinal*/ columnRow.getInt("ORDINAL_POSITION"),
                    /*catalog*/catalog,
                    /*schema*/schema,
                    /*table*/table,
                    /*columnName*/columnName,
                    /*DataType*/dataType,
                    /*lastMeasuredDataSize*/0,
                    /*precision*/precision,
                    /*preciseColumnSize*/ ColumnSizer.displaySize(dataType, precision),
                    /*scale*/columnRow.getInt("DECIMAL_DIGITS"),
                    /*isCalculated*/columnRow.getBoolean("IS_GENERATEDCOLUMN"),
                    /*canUpdate*/true,
                    /*searchable*/false,
                    /*nullable*/StringUtils.parseBoolean(columnRow.getString("IS_NULLABLE"), columnRow.getInt("NULLABLE") == 1),
                    /*isReadOnly*/columnRow.getBoolean("ISREADONLY"),
                    /*isKeyColumn*/keyColumns.contains(columnName),
                    /*isAutoInc*/StringUtils.parseBoolean(columnRow.getString("IS_AUTOINCREMENT"), false),
                    /*caption*/columnRow.getString("REMARKS"),
                    null,
                    extendedProperties);
    }
    
    @Override
    protected String buildMaxQuery(String columnName, String catalog, String schemaName, String tableName) throws Exception {
        // Only the MAX argument is double-quoted; the alias is the bare column name. Example:
        // column id on table T gives SELECT MAX("id") AS id FROM T's qualified name.
        return StringUtils.format("SELECT MAX(\"{0}\") AS {1} FROM {2}", new String[] {
            columnName,
            columnName,
            getQualifiedTableName(TableName.builder(catalog, schemaName, tableName).build())
        });
    }
    // *** Type mapping:
    @Override
    protected int normalizeSqlType(int vendorDataType)
    {
        // Only vendor code 7 is remapped, to 6; every other code goes to the base mapping.
        switch (vendorDataType)
        {
            case 7:     return 6;
        }

        return super.normalizeSqlType(vendorDataType);
    }

    @Override
    protected int mapJdbcType(int jdbcDataType)
    {
        switch (jdbcDataType)
        {
            // Code 16, the BOOLEAN code per convertValue, maps to 4, the INTEGER code in
            // loadTypes. This matches convertValue writing booleans as 1 or 0. Every other code
            // passes through unchanged.
            case 16: return 4;
            default: return jdbcDataType;
        }
    }

    // *****************************************************************************
    // Data Transform/Coercion:
    // *****************************************************************************

    @Override
    public Object convertValue(Object value, int sourceSqlType, int length) throws Exception {

        if ( (sourceSqlType == 16) && (value instanceof Boolean)) { // Map BOOLEAN to 1/0:
            Boolean boolValue = (Boolean)value;
            // Example: Boolean.TRUE with source type 16 becomes the Integer 1. A value of type 16
            // that is not a Boolean goes to the base conversion instead.
            return boolValue ? 1 : 0;
        } else if (sourceSqlType == 66647)  // UUID values are passed as strings.
            return value.toString();
        else
            return super.convertValue(value, sourceSqlType, length);
    }

    @Override
    protected Object readValue(java.sql.ResultSet rs, int rsColumn, int targetDataType) throws Exception {
        if (targetDataType == 93) { // TIMESTAMP values are read with the configured type.
            // Re-enters this same method with timestampMapping as the target type, so the value is
            // read the way that mapped code is read.
            return readValue(rs, rsColumn, timestampMapping);
        } 
        return super.readValue(rs, rsColumn, targetDataType);
    }
    
    // *****************************************************************************
    // Identifier Quotes ...
    // *****************************************************************************
    @Override
    public SqlDialectHelper getIdentifierInfo() throws Exception{
        SqlDialectHelper identifierInfo = super.getIdentifierInfo();
        
        // Without these connection properties, identifiers are reported as stored in upper case
        // and not in lower case.
        identifierInfo.setStoresLowerCaseIdentifiers(StringUtils.parseBoolean(getConnectionProperty("storeslowercaseidentifiers"), false));
        identifierInfo.setStoresUpperCaseIdentifiers(StringUtils.parseBoolean(getConnectionProperty("storesuppercaseidentifiers"), true));
        return identifierInfo;
    }

    // *****************************************************************************
    // Data Type Details:
    // *****************************************************************************
    @Override
    protected Vector loadTypes() {

        // createFormat placeholders line up with createParams, as in DECIMAL({0}, {1}) with
        // precision, scale. Codes 12 and 1 each have two entries, a sized VARCHAR or CHAR and a
        // CLOB, and codes -2 and -3 both create BLOB.
        Vector types = new Vector();

        TypeInfoEntry varcharType = new TypeInfoEntry();
        varcharType.typeName = "VARCHAR";
        varcharType.dataType = 12;
        varcharType.columnSize = 32672;
        varcharType.createFormat = "VARCHAR({0})";
        varcharType.createParams = "length";
        varcharType.localTypeName = "VARCHAR";
        varcharType.fixedLength = false;
        varcharType.simpleType = true;
        varcharType.defaultPrecision = null;
        varcharType.defaultScale = null;
        types.add(varcharType);

        TypeInfoEntry clobVarcharType = new TypeInfoEntry();
        clobVarcharType.typeName = "CLOB";
        clobVarcharType.dataType = 12;
        clobVarcharType.columnSize = Integer.MAX_VALUE;
        clobVarcharType.createFormat = "CLOB";
        clobVarcharType.createParams = null;
        clobVarcharType.localTypeName = "VARCHAR";
        clobVarcharType.fixedLength = true;
        clobVarcharType.simpleType = true;
        clobVarcharType.defaultPrecision = null;
        clobVarcharType.defaultScale = null;
        types.add(clobVarcharType);

        TypeInfoEntry charType = new TypeInfoEntry();
        charType.typeName = "CHAR";
        charType.dataType = 1;
        charType.columnSize = 254;
        charType.createFormat = "CHAR({0})";
        charType.createParams = "length";
        charType.localTypeName = "CHAR";
        charType.fixedLength = false;
        charType.simpleType = true;
        charType.defaultPrecision = null;
        charType.defaultScale = null;
        types.add(charType);

        TypeInfoEntry clobCharType = new TypeInfoEntry();
        clobCharType.typeName = "CLOB";
        clobCharType.baseType = 12;
        clobCharType.dataType = 1;
        clobCharType.columnSize = Integer.MAX_VALUE;
        clobCharType.createFormat = "CLOB";
        clobCharType.createParams = null;
        clobCharType.localTypeName = "CHAR";
        clobCharType.fixedLength = true;
        clobCharType.simpleType = true;
        clobCharType.defaultPrecision = null;
        clobCharType.defaultScale = null;
        types.add(clobCharType);

        TypeInfoEntry booleanType = new TypeInfoEntry();
        booleanType.typeName = "BOOLEAN";
        booleanType.dataType = 16;
        booleanType.columnSize = 1;
        booleanType.createFormat = "BOOLEAN";
        booleanType.createParams = null;
        booleanType.localTypeName = "BIT";
        booleanType.fixedLength = true;
        booleanType.simpleType = true;
        booleanType.defaultPrecision = null;
        booleanType.defaultScale = null;
        types.add(booleanType);

        TypeInfoEntry blobBinaryType = new TypeInfoEntry();
        blobBinaryType.typeName = "BLOB";
        blobBinaryType.dataType = -2;
        blobBinaryType.columnSize = Integer.MAX_VALUE;
        blobBinaryType.createFormat = "BLOB";
        blobBinaryType.createParams = null;
        blobBinaryType.localTypeName = "BINARY";
        blobBinaryType.fixedLength = true;
        blobBinaryType.simpleType = true;
        blobBinaryType.defaultPrecision = null;
        blobBinaryType.defaultScale = null;
        types.add(blobBinaryType);

        TypeInfoEntry blobVarbinaryType = new TypeInfoEntry();
        blobVarbinaryType.typeName = "BLOB";
        blobVarbinaryType.dataType = -3;
        blobVarbinaryType.columnSize = Integer.MAX_VALUE;
        blobVarbinaryType.createFormat = "BLOB";
        blobVarbinaryType.createParams = null;
        blobVarbinaryType.localTypeName = "VARBINARY";
        blobVarbinaryType.fixedLength = true;
        blobVarbinaryType.simpleType = true;
        blobVarbinaryType.defaultPrecision = null;
        blobVarbinaryType.defaultScale = null;
        types.add(blobVarbinaryType);

        TypeInfoEntry bigintType = new TypeInfoEntry();
        bigintType.typeName = "BIGINT";
        bigintType.dataType = -5;
        bigintType.columnSize = 19;
        bigintType.createFormat = "BIGINT";
        bigintType.createParams = null;
        bigintType.localTypeName = "BIGINT";
        bigintType.fixedLength = true;
        bigintType.simpleType = true;
        bigintType.defaultPrecision = null;
        bigintType.defaultScale = null;
        types.add(bigintType);

        TypeInfoEntry integerType = new TypeInfoEntry();
        integerType.typeName = "INTEGER";
        integerType.dataType = 4;
        integerType.columnSize = 10;
        integerType.createFormat = "INTEGER";
        integerType.createParams = null;
        integerType.localTypeName = "INTEGER";
        integerType.fixedLength = true;
        integerType.simpleType = true;
        integerType.defaultPrecision = null;
        integerType.defaultScale = null;
        types.add(integerType);

        TypeInfoEntry smallintType = new TypeInfoEntry();
        smallintType.typeName = "SMALLINT";
        smallintType.dataType = 5;
        smallintType.columnSize = 5;
        smallintType.createFormat = "SMALLINT";
        smallintType.createParams = null;
        smallintType.localTypeName = "SMALLINT";
        smallintType.fixedLength = true;
        smallintType.simpleType = true;
        smallintType.defaultPrecision = null;
        smallintType.defaultScale = null;
        types.add(smallintType);

        TypeInfoEntry realType = new TypeInfoEntry();
        realType.typeName = "REAL";
        realType.dataType = 6;
        realType.columnSize = 23;
        realType.createFormat = "REAL";
        realType.createParams = null;
        realType.localTypeName = "FLOAT";
        realType.fixedLength = true;
        realType.simpleType = true;
        realType.defaultPrecision = null;
        realType.defaultScale = null;
        types.add(realType);

        TypeInfoEntry doubleType = new TypeInfoEntry();
        doubleType.typeName = "DOUBLE";
        doubleType.dataType = 8;
        doubleType.columnSize = 52;
        doubleType.createFormat = "DOUBLE";
        doubleType.createParams = null;
        doubleType.localTypeName = "DOUBLE";
        doubleType.fixedLength = true;
        doubleType.simpleType = true;
        doubleType.defaultPrecision = null;
        doubleType.defaultScale = null;
        types.add(doubleType);

        TypeInfoEntry decimalType = new TypeInfoEntry();
        decimalType.typeName = "DECIMAL";
        decimalType.dataType = 3;
        decimalType.columnSize = 31;
        decimalType.createFormat = "DECIMAL({0}, {1})";
        decimalType.createParams = "precision, scale";
        decimalType.localTypeName = "DECIMAL";
        decimalType.fixedLength = true;
        decimalType.simpleType = false;
        // The only non-null defaultPrecision and defaultScale in this table are 31 and 0, and 31
        // equals DECIMAL's columnSize.
        decimalType.defaultPrecision = "31";
        decimalType.defaultScale = "0";
        types.add(decimalType);

        TypeInfoEntry dateType = new TypeInfoEntry();
        dateType.typeName = "DATE";
        dateType.dataType = 91;
        dateType.columnSize = 10;
        dateType.createFormat = "DATE";
        dateType.createParams = null;
        dateType.localTypeName = "DATE";
        dateType.fixedLength = true;
        dateType.simpleType = true;
        dateType.defaultPrecision = null;
        dateType.defaultScale = null;
        types.add(dateType);

        TypeInfoEntry timeType = new TypeInfoEntry();
        timeType.typeName = "TIME";
        timeType.dataType = 92;
        timeType.columnSize = 8;
        timeType.createFormat = "TIME";
        timeType.createParams = null;
        timeType.localTypeName = "TIME";
        timeType.fixedLength = true;
        timeType.simpleType = true;
        timeType.defaultPrecision = null;
        timeType.defaultScale = null;
        types.add(timeType);

        // UUIDs are stored as VARCHAR(36):
        TypeInfoEntry uuidType = new TypeInfoEntry();
        uuidType.typeName = "VARCHAR(36)";
        // Code 66647 is the UUID code that convertValue passes on as a string. baseType 12 ties it
        // to the VARCHAR code.
        uuidType.dataType = 66647;
        uuidType.baseType = 12;
        uuidType.columnSize = 36;
        uuidType.createFormat = "VARCHAR({0})";
        uuidType.createParams = null;
        uuidType.localTypeName = "UUID";
        uuidType.fixedLength = false;
        uuidType.simpleType = false;
        uuidType.defaultPrecision = null;
        uuidType.defaultScale = null;
        types.add(uuidType);

        TypeInfoEntry timestampType = new TypeInfoEntry();
        timestampType.typeName = "TIMESTAMP";
        timestampType.dataType = 93;
        timestampType.columnSize = 29;
        timestampType.createFormat = "TIMESTAMP";
        timestampType.createParams = null;
        timestampType.localTypeName = "TIMESTAMP";
        timestampType.fixedLength = true;
        timestampType.simpleType = true;
        timestampType.defaultPrecision = null;
        timestampType.defaultScale = null;
        types.add(timestampType);
        return types;
    }

    @Override
    protected Hashtable parseConnectionUrl(String jdbcUrl) throws Exception{
        // After the prefix is stripped, the text before the first ';' is the database path, and
        // anything after it is parsed as properties.
        jdbcUrl = stripPrefix(jdbcUrl, URL_PREFIXES);

        String databaseFile;
        int parameterMarker = jdbcUrl.indexOf(";");
        Hashtable dsnProps = null;
        
        // Example: db;create=true gives the parsed create entry plus file=db. db; gives a new
        // table holding only file=db, because the ';' is the last character. Plain db also yields
        // only file=db.
        if (parameterMarker  != -1) {
            // Properties follow the first ';':
            if ((parameterMarker  + 1) < jdbcUrl.length()) {
                dsnProps = Checks.parseProperties(jdbcUrl.substring(parameterMarker + 1));
            } 
            databaseFile =  jdbcUrl.substring(0, parameterMarker);
        } else {
            databaseFile = jdbcUrl;
        }
                
        if (dsnProps == null)
            dsnProps = new Hashtable();
        // file is written last, so a file property inside the URL text is overwritten by the path
        // before the ';'.
        dsnProps.put("file", databaseFile);

        return dsnProps;
    }

    @Override
    protected LoggerBase createLogger() {
        // The log target comes from the log file in connectionProperties, and the inner
        // ColumnSizeChecker supplies the size comparison.
        return new ColumnSizeChecker(this, connectionProperties.getLogFile());
    }

    @Override
    protected TableDescriptor[] getTablesOrViews(String catalogFilter, String schemaFilter, String tableFilter, boolean tables) throws Exception {
        tableFilter = (metadataOptions.normalizeFilters() ? StringUtils.normalizeFilter(tableFilter) : tableFilter);
        schemaFilter = (metadataOptions.normalizeFilters() ? StringUtils.normalizeFilter(schemaFilter) : schemaFilter);
        // The JDBC type filter asks for TABLE or VIEW, never both in one call.
        return readTables(new MetadataRow(connection.getMetaData().getTables(catalogFilter, schemaFilter, tableFilter, new String[]{tables?"TABLE":"VIEW"})), catalogFilter, schemaFilter, tables);
    }

    private void dropTable(TableName table) throws Exception {
        String sql = StringUtils.format("DROP TABLE {0}", new String[] {getQualifiedTableName(table)});
        try {
            // Any exception from the DROP is swallowed, including one for a missing table.
            execute(new QueryCommand(QueryText.of(sql), 1), new ResultHandler(), 0);
        } catch(Exception e) {}
    }

    // *****************************************************************************
    // Static class methods:
    // *****************************************************************************
    public static boolean accepts(String connectString) {
        // Null and empty strings are refused first. Otherwise the result is true when either text
        // is found, with true passed as the last argument of each contains check.
        return (!StringUtils.isNullOrEmpty(connectString)
                && (StringUtils.contains(connectString, "derby", true) || StringUtils.contains(connectString, "org.apache.derby.jdbc.EmbeddedDriver", true)));
    }

    // *****************************************************************************
    // Inner Classes:
    // *****************************************************************************

    class ColumnSizeChecker extends VerbosityLogger
    {
        public ColumnSizeChecker(JdbcProvider provider, LogTarget logTarget)
        {
            // Passes 1 as the third base-constructor argument, with the provider and log target
            // handed through.
            super(provider, logTarget, 1);
        }
        
        @Override
        protected int needsWidening(ColumnInfo sourceColumn, ColumnInfo destinationColumn, int bytesPerChar, TypeInfoEntry sourceTypeInfo)
        {
            int sourceType = sourceColumn.getDataType();
            // Columns whose type codes differ are never flagged; 1 means the source is longer than
            // the destination and 0 means no difference was found.
            if(sourceType != destinationColumn.getDataType())
                return 0;

            switch(sourceType)
            {
                case 1:
                case 12:
                    // A source char length of -1 is never flagged. The destination char length is
                    // divided by bytesPerChar using integer division. Example: source 60 against
                    // destination 202 at 4 bytes per char compares 60 > 50 and returns 1.
                    if(sourceColumn.getCharLength() == -1)
                        return 0;
                    else if(sourceColumn.getCharLength() > (destinationColumn.getCharLength() / bytesPerChar))
                        return 1;
                    break;
                
                case -4:
                case -3:
                case -2:
                    // Codes -4, -3 and -2 compare byte lengths directly with no per-char scaling,
                    // and equal lengths return 0.
                    if(sourceColumn.getByteLength() > destinationColumn.getByteLength())
                        return 1;
                    break;
            }

            return 0; // no incompatibilities found.
        }
    }

    class DerbySqlRewriter extends SqlTransformer {

        public DerbySqlRewriter(JdbcProvider jdbcProvider, boolean useSquareBrackets, boolean donotEscapeLiterals) {
            super(jdbcProvider, useSquareBrackets, donotEscapeLiterals);
        }

        @Override
        protected MappedExpression rewriteFunction(MappedExpression expression) throws Exception {

            // INDEXOF(x, y) becomes LOCATE(y, x) - 1, so a LOCATE result of 1 becomes 0 and a
            // result of 0 becomes -1. The qualifier, alias flag and window spec carry over.
            if (expression instanceof ExpressionFunction) {
                ExpressionFunction function = (ExpressionFunction) expression;

                // Find all functions called: "INDEXOF(", and rewrite them as: "LOCATE(", but swap the first & second parameters ...
                if (StringUtils.equalsIgnoreCase(function.getName(), "INDEXOF")) {

                    ExpressionList<MappedExpression> parameters = function.getParams();
                    // Swaps positions 0 and 1 in the function's own parameter list by relying on
                    // set returning the element it replaced. At least two parameters must be
                    // present.
                    parameters.set (0, parameters.set(1, parameters.get(0)));

                    ExpressionFunction locate = new ExpressionFunction("LOCATE",
                            function.getQualifier(),
                            parameters,
                            function.hasAlias(),
                            function.getWindowSpec());
                    return new BinaryExpr(ArithmeticOp.MINUS,
                            locate,
                            new ExpressionSource(LiteralType.NUMBER, "1"));
                }
            }

            return super.rewriteFunction(expression);
        }

        @Override
        protected Expression rewriteExpression(Expression expression) throws Exception {
            if (expression instanceof ExpressionFunction) {
                ExpressionFunction function = (ExpressionFunction) expression;

                // Find all functions called: "INDEXOF(", and rewrite them as: "LOCATE(", but swap the first & second parameters ...
                if (StringUtils.equalsIgnoreCase(function.getName(), "INDEXOF")) {

                    ExpressionList<MappedExpression> parameters = function.getParams();
                    parameters.set (0, parameters.set(1, parameters.get(0)));

                    ExpressionFunction locate = new ExpressionFunction("LOCATE",
                            function.getQualifier(),
                            parameters,
                            function.hasAlias(),
                            function.getWindowSpec());
                    // Same rewrite as in rewriteFunction, except the subtraction is wrapped in
                    // WrappedExpr before it is returned.
                    return new WrappedExpr(new BinaryExpr(ArithmeticOp.MINUS,
                            locate,
                            new ExpressionSource(LiteralType.NUMBER, "1")));
                }
            }

            return super.rewriteExpression(expression);
        }

        @Override
        protected boolean rewriteCondition(SqlNode condition) throws Exception {

            // Rewrite LIMIT/OFFSET into a paging clause:
            if (condition instanceof AbstractTableState) {
                AbstractTableState tstate = (AbstractTableState)condition;

                // Runs when a limit, an offset or both are present. A limit alone gets offset 0,
                // so LIMIT 10 becomes paging from 0 with limit 10. Returning true skips the base
                // rewriteCondition.
                if ( (tstate.getLimit () != null) || (tstate.getOffset () != null)) {
                    TableContext context;
                    if (tstate.getOffset() == null) // The OFFSET defaults to 0:
                        context = new TableContext(new ExpressionSource(new LiteralValue(LiteralType.NUMBER, "0")), false);
                    else
                        context = new TableContext(tstate.getOffset(), false);

                    // The limit is passed even when it is null, which happens when only an offset
                    // was given.
                    context.setLimit(tstate.getLimit(), false, false);
                    tstate.setPaging(context);
                    return true;
                }
            }

            return super.rewriteCondition(condition);
        }
    }
}
