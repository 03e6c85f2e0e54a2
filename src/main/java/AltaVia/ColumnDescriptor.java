package AltaVia;

import java.util.List;

/**
 * A result column as a JDBC result set describes it, its values given in that order: the table's alias after the
 * table, the label after the name, the display size before the precision.
 */
public class ColumnDescriptor extends ColumnInfo {
  /**
   * @param tableAlias the table's alias in the query; the column keeps the table name
   * @param columnSize the display size
   * @param precision  the declared length or precision
   */
  public ColumnDescriptor(int ordinal, String catalog, String schema, String tableName, String tableAlias, String name,
      String label, int dataType, int measuredSize, int columnSize, int precision, int scale, boolean generated,
      boolean updatable, boolean searchable, boolean nullable, boolean readOnly, boolean key, boolean autoIncrement,
      String description, String defaultValue, List<String> properties) {
    super(ordinal, catalog, schema, tableName, name, label, null, dataType, measuredSize, precision, columnSize, scale,
        generated, updatable, searchable, nullable, readOnly, key, autoIncrement, description, defaultValue, properties);
  }
}
