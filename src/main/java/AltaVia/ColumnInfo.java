package AltaVia;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The description of one column of a table or result: where it belongs, its type and sizes, its flags,
 * and its extended properties (name/value pairs such as "SystemDataType" or "other:internalcolumnname").
 */
public class ColumnInfo
{
    protected int ordinal;
    protected String catalog;
    protected String schema;
    protected String tableName;
    protected String name;
    protected String label;
    protected String sourceName;
    protected int dataType;
    protected String typeName;
    protected int measuredSize;
    protected int precision;
    protected int columnSize;
    protected int scale;
    protected boolean generated;
    protected boolean nullable;
    protected boolean readOnly;
    protected boolean key;
    protected boolean autoIncrement;
    protected boolean hidden;
    protected boolean unique;
    protected String description;
    protected String defaultValue;
    protected final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param measuredSize the largest value size seen in the data, 0 when not measured
     * @param precision    the declared length or precision (JDBC COLUMN_SIZE)
     * @param columnSize   the display size
     * @param properties   extended properties as name, value, name, value...; may be null
     */
    public ColumnInfo(int ordinal, String catalog, String schema, String tableName, String name, int dataType,
            int measuredSize, int precision, int columnSize, int scale, boolean generated, boolean updatable,
            boolean searchable, boolean nullable, boolean readOnly, boolean key, boolean autoIncrement,
            String description, String defaultValue, List<String> properties)
    {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
        this.name = name;
        this.dataType = dataType;
        this.measuredSize = measuredSize;
        this.precision = precision;
        this.columnSize = columnSize;
        this.scale = scale;
        this.generated = generated;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.key = key;
        this.autoIncrement = autoIncrement;
        this.description = description;
        this.defaultValue = defaultValue;
        if (properties != null) {
            for (int i = 0; i + 1 < properties.size(); i += 2) {
                this.properties.put(properties.get(i), properties.get(i + 1));
            }
        }
        this.typeName = getProperty("SystemDataType");
    }

    /**
     * A column with a display label and the name of the source it is computed from (a result column such as an
     * aggregate's); the other values as in the constructor above.
     */
    public ColumnInfo(int ordinal, String catalog, String schema, String tableName, String name, String label,
            String sourceName, int dataType, int measuredSize, int precision, int columnSize, int scale,
            boolean generated, boolean updatable, boolean searchable, boolean nullable, boolean readOnly, boolean key,
            boolean autoIncrement, String description, String defaultValue, List<String> properties)
    {
        this(ordinal, catalog, schema, tableName, name, dataType, measuredSize, precision, columnSize, scale, generated,
                updatable, searchable, nullable, readOnly, key, autoIncrement, description, defaultValue, properties);
        this.label = label;
        this.sourceName = sourceName;
    }

    /**
     * A copy of <code>source</code>, keeping its extended properties, with every other value given anew.
     */
    public static ColumnInfo copy(ColumnInfo source, String catalog, String schema, String tableName, int dataType,
            String typeName, String name, int columnSize, int precision, int scale, boolean nullable,
            String defaultValue, String description, int ordinal, boolean autoIncrement, boolean readOnly,
            boolean hidden, boolean unique, boolean key, boolean generated, String label, String sourceName)
    {
        ColumnInfo column = new ColumnInfo(ordinal, catalog, schema, tableName, name, dataType, source.measuredSize,
                precision, columnSize, scale, generated, !readOnly, true, nullable, readOnly, key, autoIncrement,
                description, defaultValue, null);
        column.properties.putAll(source.properties);
        column.typeName = typeName;
        column.hidden = hidden;
        column.unique = unique;
        column.label = label;
        column.sourceName = sourceName;
        return column;
    }

    public int getOrdinal() { return ordinal; }

    public String getCatalog() { return catalog; }

    public String getSchema() { return schema; }

    public String getTableName() { return tableName; }

    public String getName() { return name; }

    /** The label (alias) the column is shown under, or null when it has none. */
    public String getLabel() { return label; }

    public String getSourceName() { return sourceName; }

    /** The java.sql.Types code of the column. */
    public int getDataType() { return dataType; }

    /** The database's own name of the type. */
    public String getTypeName() { return typeName; }

    public int getPrecision() { return precision; }

    public int getColumnSize() { return columnSize; }

    public int getScale() { return scale; }

    public boolean isGenerated() { return generated; }

    public boolean isNullable() { return nullable; }

    public boolean isReadOnly() { return readOnly; }

    public boolean isKey() { return key; }

    public boolean isAutoIncrement() { return autoIncrement; }

    public boolean isHidden() { return hidden; }

    public boolean isUnique() { return unique; }

    public String getDescription() { return description; }

    public String getDefaultValue() { return defaultValue; }

    /** An extended property by name (any case), or null. */
    public String getProperty(String name) { return properties.get(name); }

    /** The CREATE INDEX text of the index this column stands for, kept as the "IndexDefinition" property. */
    public String getIndexDefinition() { return getProperty("IndexDefinition"); }

    /** True when values longer than the declared length were seen in the data. */
    public boolean isTruncated() { return precision > 0 && measuredSize > precision; }

    /** The length in characters of a character column; -1 for other columns. */
    public int getCharLength()
    {
        switch (dataType) {
            case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR: case java.sql.Types.NVARCHAR: case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.CLOB: case java.sql.Types.NCLOB:
                return precision;
            default:
                return -1;
        }
    }

    /** The length in bytes of a binary column; -1 for other columns. */
    public int getByteLength()
    {
        switch (dataType) {
            case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.BLOB:
                return precision;
            default:
                return -1;
        }
    }
}
