/*
 * Adapts the generic JDBC provider to a database reached through one fixed driver class. It
 * enables upsert support, adds unique-key information from SHOW KEYS to column metadata, and
 * formats table-state nodes with its own SQL dialect. It also supplies a fixed catalog of type
 * mappings and turns upserts into INSERT ... SELECT ... ON DUPLICATE KEY UPDATE statements.
 * getColumns runs the base lookup and then a second query through the same provider, so it needs a
 * working connection. buildInsertSql and upsert build identical SQL text, so they stay in step
 * only if edited together.
 */
package AltaVia;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SingleStoreDialect extends JdbcProvider {

    public SingleStoreDialect(ConnectionSettings source) {
        super(source);
    }

    /**
     * Keeps every base setting and only turns on upsert support.
     */
    @Override
    public ProviderSettings createSettings() {
        ProviderSettings settings=super.createSettings();
        settings.supportsUpsert=true;
        return settings;
    }

    @Override
    public void refresh() throws Exception {
        super.refresh();
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table, String typeList) throws Exception {

        ColumnInfo[] col = super.getColumns(catalog, schema, table, typeList);
        

        // SHOW KEYS yields one row per indexed column, with Non_unique at 0 for columns of unique
        // indexes.
        String sql="SHOW KEYS FROM "+quoteIdentifier(TableName.builder(catalog, schema, table).build().getName());
        MetadataRow dataReader = executeQuery(sql, null);
        

        // mark every column of a unique key reported by SHOW KEYS as a key column
        try {
            while (dataReader.next())
            {
                // Columns of non-unique indexes are skipped; a column that belongs to several
                // unique indexes is rebuilt again with the same result.
                if (dataReader.getInt("Non_unique") != 0)
                    continue;
                String keyColumn=dataReader.getString("COLUMN_NAME");
            
                // Names match without regard to case. The match is not changed in place: its array
                // slot gets a new ColumnInfo.copy that repeats every attribute of the old column
                // except for the literal true argument.
                for (int i=0; i<col.length;i++) {
                    ColumnInfo column=col[i];
                    if (StringUtils.equalsIgnoreCase(keyColumn,column.getName()))
                    {
                        col[i]  =  ColumnInfo.copy(column, column.getCatalog(), column.getSchema(), column.getTableName(), column.getDataType(),
                                column.getTypeName(), column.getName(), column.getColumnSize(), column.getPrecision(), column.getScale(),
                                column.isNullable(), column.getDefaultValue(), column.getDescription(), column.getOrdinal(), column.isAutoIncrement(),
                                column.isReadOnly(), column.isHidden(), column.isUnique(), true, column.isGenerated(),
                                column.getLabel(), column.getSourceName());
                    }
                }
            }
        } finally {
            // Closed in finally so the metadata reader is released even when reading a row fails.
            dataReader.close();
        }
        
        return col;
    }
 


    @Override
    public String getPlatformName() {

        return "SingleStore";
    }

    /**
     * The url, user name and properties are ignored; the provider always comes from the fixed
     * driver class name.
     */
    @Override
    protected DriverProvider loadDriver(String url, String userName, HashMap<String,String> properties) throws Exception {
        return DriverProvider.forClassName("cdata.jdbc.singlestore.SingleStoreDriver");
    }
 

    @Override
    public String toSql(SqlNode query) throws Exception {
        // Table-state nodes are shown to the query listener, if one is set, and then rendered with
        // a formatter built from this dialect; every other node goes to the base implementation.
        if (query instanceof AbstractTableState){
            QueryText queryText = new QueryText(query);
    
    
            if (queryListener != null) {
                queryListener.onQuery(queryText);
            }
    
    
            FormatterContext provider = new FormatterContext(sqlDialect);
            SqlFormatter formatter = SqlFormatter.create(provider);
            formatter.setDialect(sqlDialect);
            return formatter.format(query);
        }

        return super.toSql(query);
    }

    /**
     * Always throws a MetadataException, so any call that reaches URL building fails here.
     */
    @Override
    protected String buildConnectionUrl(HashMap<String, String> properties)
            throws Exception {

        throw new MetadataException("SingleStore", "The SingleStore could not invoked this method.");
    }
    
    


    @Override
    protected Vector loadTypes() {
        // dataType holds java.sql.Types codes for the standard entries: 12 VARCHAR, 1 CHAR, 16
        // BOOLEAN, -2 BINARY, -3 VARBINARY, -5 BIGINT, 4 INTEGER, 5 SMALLINT, 6 FLOAT, 8 DOUBLE, 3
        // DECIMAL, 91 DATE, 92 TIME, 93 TIMESTAMP. createFormat placeholders line up with
        // createParams in order, so VARCHAR({0}) takes a length; this entry's column size is 255.
        Vector types=new Vector();
        TypeInfoEntry entry;
        
        entry = new TypeInfoEntry();
        entry.typeName = "VARCHAR";
        entry.dataType = 12;
        entry.columnSize = 255;
        entry.createFormat = "VARCHAR({0})";
        entry.createParams = "length";
        entry.localTypeName = "VARCHAR";
        entry.fixedLength = false;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        
        // LONGTEXT appears twice, once for VARCHAR and once for CHAR, each with column size
        // 2147483647, the largest int.
        entry = new TypeInfoEntry();
        entry.typeName = "LONGTEXT";
        entry.dataType = 12;
        entry.columnSize = 2147483647;
        entry.createFormat = "LONGTEXT";
        entry.createParams = null;
        entry.localTypeName = "VARCHAR";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "CHAR";
        entry.dataType = 1;
        entry.columnSize = 255;
        entry.createFormat = "CHAR({0})";
        entry.createParams = "length";
        entry.localTypeName = "CHAR";
        entry.fixedLength = false;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "LONGTEXT";
        entry.baseType = 12;
        entry.dataType = 1;
        entry.columnSize = 2147483647;
        entry.createFormat = "LONGTEXT";
        entry.createParams = null;
        entry.localTypeName = "CHAR";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        // BIT is registered under code 16, java.sql.Types.BOOLEAN, with column size 5.
        entry = new TypeInfoEntry();
        entry.typeName = "BIT";
        entry.dataType = 16;
        entry.columnSize = 5;
        entry.createFormat = "BIT";
        entry.createParams = null;
        entry.localTypeName = "BIT";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        

        // LONGBLOB likewise serves both BINARY and VARBINARY.
        entry = new TypeInfoEntry();
        entry.typeName = "LONGBLOB";
        entry.dataType = -2;
        entry.columnSize = 2147483647;
        entry.createFormat = "LONGBLOB";
        entry.createParams = null;
        entry.localTypeName = "BINARY";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);

        entry = new TypeInfoEntry();
        entry.typeName = "LONGBLOB";
        entry.dataType = -3;
        entry.columnSize = 2147483647;
        entry.createFormat = "LONGBLOB";
        entry.createParams = null;
        entry.localTypeName = "VARBINARY";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);

        
        entry = new TypeInfoEntry();
        entry.typeName = "BIGINT";
        entry.dataType = -5;
        entry.columnSize = 19;
        entry.createFormat = "BIGINT";
        entry.createParams = null;
        entry.localTypeName = "BIGINT";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "INT";
        entry.dataType = 4;
        entry.columnSize = 10;
        entry.createFormat = "INT";
        entry.createParams = null;
        entry.localTypeName = "INTEGER";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "SMALLINT";
        entry.dataType = 5;
        entry.columnSize = 5;
        entry.createFormat = "SMALLINT";
        entry.createParams = null;
        entry.localTypeName = "SMALLINT";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "FLOAT";
        entry.dataType = 6;
        entry.columnSize = 24;
        entry.createFormat = "FLOAT";
        entry.createParams = null;
        entry.localTypeName = "FLOAT";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "DOUBLE";
        entry.dataType = 8;
        entry.columnSize = 53;
        entry.createFormat = "DOUBLE";
        entry.createParams = null;
        entry.localTypeName = "DOUBLE";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        // DECIMAL is the only numeric entry with simpleType false and the only entry with default
        // precision and scale, 30 and 0, for the two placeholders of DECIMAL({0}, {1}).
        entry = new TypeInfoEntry();
        entry.typeName = "DECIMAL";
        entry.dataType = 3;
        entry.columnSize = 65;
        entry.createFormat = "DECIMAL({0}, {1})";
        entry.createParams = "precision, scale";
        entry.localTypeName = "DECIMAL";
        entry.fixedLength = true;
        entry.simpleType = false;
        entry.defaultPrecision = "30";
        entry.defaultScale = "0";
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "DATE";
        entry.dataType = 91;
        entry.columnSize = 3;
        entry.createFormat = "DATE";
        entry.createParams = null;
        entry.localTypeName = "DATE";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "TIME";
        entry.dataType = 92;
        entry.columnSize = 5;
        entry.createFormat = "TIME";
        entry.createParams = null;
        entry.localTypeName = "TIME";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        // DATETIME takes a precision for its placeholder and lists its own name as an alias.
        entry = new TypeInfoEntry();
        entry.typeName = "DATETIME";
        entry.dataType = 93;
        entry.columnSize = 6;
        entry.createFormat = "DATETIME({0})";
        entry.createParams = "precision";
        entry.localTypeName = "TIMESTAMP";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        entry.aliases = new String[]{"DATETIME"};
        types.add(entry);
        
        // The unsigned entries use dataType codes outside java.sql.Types and put the signed type's
        // standard code in baseType: UNSIGNED TINYINT has -6 (TINYINT), UNSIGNED INT has 4
        // (INTEGER).
        entry = new TypeInfoEntry();
        entry.typeName = "UNSIGNED TINYINT";
        entry.dataType = 994;
        entry.baseType = -6;
        entry.columnSize = 3;
        entry.createFormat = "UNSIGNED TINYINT";
        entry.createParams = null;
        entry.localTypeName = "UNSIGNED TINYINT";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);

        entry = new TypeInfoEntry();
        entry.typeName = "UNSIGNED SMALLINT";
        entry.dataType = 1005;
        entry.baseType = 5;
        entry.columnSize = 5;
        entry.createFormat = "UNSIGNED SMALLINT";
        entry.createParams = null;
        entry.localTypeName = "UNSIGNED SMALLINT";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "UNSIGNED INT";
        entry.dataType = 1004;
        entry.baseType = 4;
        entry.columnSize = 10;
        entry.createFormat = "UNSIGNED INT";
        entry.createParams = null;
        entry.localTypeName = "UNSIGNED INTEGER";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        entry = new TypeInfoEntry();
        entry.typeName = "UNSIGNED BIGINT";
        entry.dataType = 995;
        entry.baseType = -5;
        entry.columnSize = 19;
        entry.createFormat = "UNSIGNED BIGINT";
        entry.createParams = null;
        entry.localTypeName = "UNSIGNED BIGINT";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        // A 36-character VARCHAR is registered with local name UUID and baseType 12 (VARCHAR).
        entry = new TypeInfoEntry();
        entry.typeName = "VARCHAR(36)";
        entry.dataType = 66647;
        entry.baseType = 12;
        entry.columnSize = 36;
        entry.createFormat = "VARCHAR({0})";
        entry.createParams = null;
        entry.localTypeName = "UUID";
        entry.fixedLength = false;
        entry.simpleType = false;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);

        // TIMESTAMP is registered with local name TIMESTAMP_TZ and baseType 93 (TIMESTAMP), and
        // takes a precision like DATETIME.
        entry = new TypeInfoEntry();
        entry.typeName = "TIMESTAMP";
        entry.dataType = 132184;
        entry.baseType = 93;
        entry.columnSize = 6;
        entry.createFormat = "TIMESTAMP({0})";
        entry.createParams = "precision";
        entry.localTypeName = "TIMESTAMP_TZ";
        entry.fixedLength = true;
        entry.simpleType = true;
        entry.defaultPrecision = null;
        entry.defaultScale = null;
        types.add(entry);
        
        // Returned as a raw Vector of TypeInfoEntry objects in the order they were added.
        return types;
    }
    
    
    /**
     * Builds an upsert that copies every listed column from the rowset into the table and, on a
     * duplicate key, overwrites each of them with the incoming value. For columns [id, name] it
     * yields INSERT INTO t(id,name) SELECT id,name FROM r AS B ON DUPLICATE KEY UPDATE
     * id=VALUES(id),name=VALUES(name), with each name passed through quoteColumn. tableName and
     * rowsetName go into the text as given.
     */
    @Override
    protected String buildInsertSql(String tableName, String rowsetName, List<String> columnList, int[] keyIndex)
    throws Exception {
        
  
        StringBuilder columnNameList= new StringBuilder();
        StringBuilder updateList= new StringBuilder();
        for (int i = 0; i < columnList.size(); i++) {
            String value = columnList.get(i);
            // A comma goes before every column except the first; testing updateList works for both
            // lists because they grow together.
            if (updateList.length() > 0) {
                columnNameList.append(",");
                updateList.append(",");
            }
            columnNameList.append(quoteColumn(value));
            updateList.append(quoteColumn(value)).append("=").append("VALUES(").append(quoteColumn(value)).append(")");
        }

        String query = "INSERT INTO " + tableName + "(" + columnNameList
                + ") SELECT " + columnNameList.toString() + " FROM " + rowsetName + " AS B "
                + "ON DUPLICATE KEY UPDATE " + updateList.toString();
        return query;
    }
    


    /**
     * Formats and quotes both table names, then builds the same INSERT ... SELECT ... ON DUPLICATE
     * KEY UPDATE text as buildInsertSql over all columns, key columns included, and runs it
     * through execute as a QueryCommand of kind UNKNOWN.
     */
    @Override
    public void upsert(TableName src, TableName dest, ColumnInfo[] keyCols,
            ColumnInfo[] allCols, AlterOptions settings) throws Exception {
        

        String rowsetName=quoteIdentifier(formatTableName(src, nameFormat));
        String tableName =quoteIdentifier(formatTableName(dest, nameFormat));

       StringBuilder columnNameList= new StringBuilder();
       StringBuilder updateList= new StringBuilder();
       for (int i = 0; i < allCols.length; i++) {
           String value = allCols[i].getName();
           if (updateList.length() > 0) {
               columnNameList.append(",");
               updateList.append(",");
           }
           columnNameList.append(quoteColumn(value));
           updateList.append(quoteColumn(value)).append("=").append("VALUES(").append(quoteColumn(value)).append(")");
       }

       String query = "INSERT INTO " + tableName + "(" + columnNameList
               + ") SELECT " + columnNameList.toString() + " FROM " + rowsetName + " AS B "
               + "ON DUPLICATE KEY UPDATE " + updateList.toString();
       
       
       
       QueryCommand command = new QueryCommand(new QueryText(query,null, QueryKind.UNKNOWN),1);
       execute(command,null, 0);
    }
    
    
    
    
  
    
    public static boolean accepts(String type) {
        // True only for a non-empty name equal to the driver class name, ignoring case.
        return !StringUtils.isNullOrEmpty(type) && StringUtils.equalsIgnoreCase(type,"cdata.jdbc.singlestore.SingleStoreDriver");
    }
    

    
}
