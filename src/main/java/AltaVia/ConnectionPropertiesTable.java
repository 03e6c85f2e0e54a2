/*
 * Serves a system table of connection properties, one row per entry in the property catalog for
 * the requested platform, each with the current connection's value. defineColumns fixes the column
 * order, and getRows fills a row vector whose indexes match those column ordinals. The platform,
 * IsSessionProperty and Visible filters choose which catalog is read and which properties appear.
 * With IsSessionProperty true, only session properties are listed, with placeholder metadata.
 * Otherwise the supported properties are listed, with password, sensitive and external-token
 * values masked.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class ConnectionPropertiesTable extends SystemTable {

  public ConnectionPropertiesTable() throws Exception {
      super("sys_connection_props");
  }

  @Override
  public String[] getTableNames() {
    return new String[] { "sys_connection_properties" };
  };

  @Override
  public void defineColumns() throws Exception {
    // Ordinals 0 to 18 are the vector indexes getRows writes. Column 16 "platform" is an input
    // column that getRows never sets, so it stays null in every row.
    columns = new ColumnInfo[] {
        stringColumn(0, "Name", 255),
        stringColumn(1, "ShortDescription", 2000),
        stringColumn(2, "Type", 255),
        stringColumn(3, "Values", 2000),
        stringColumn(4, "Default", 2000),
        stringColumn(5, "Category", 255),
        booleanColumn(6, "Required"),
        stringColumn(7, "Value", 2000),
        stringColumn(8, "IsSessionProperty", 255),
        stringColumn(9, "Sensitivity", 255),
        stringColumn(10, "PropertyName", 255),
        intColumn(11, "Ordinal"),
        intColumn(12, "CatOrdinal"),
        stringColumn(13, "Hierarchy", 255),
        booleanColumn(14, "Visible"),
        stringColumn(15, "ETC", 2000),
        inputColumn(16, "platform", 20),
        stringColumn(17,"alias",2000),
        booleanColumn(18, "usercredential")
    };
    super.defineColumns();
  }

  @Override
  public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
    Connection2 conn = (Connection2) session.getConnection(false);
    List<ColumnProperties> rows = new ArrayList<ColumnProperties>();

    // Each row vector is sized to the selected column count and then indexed by column ordinal,
    // with selectColumnMap linking names to those positions.
    ColumnInfo[] selectColumns = getSelectedColumns(columns, null);
    HashMap selectColumnMap = buildColumnMap(selectColumns);
    // A missing or empty platform filter falls back to "jdbc", which names the catalog that
    // PropertyCatalog.open reads.
    String platform = StringUtils.defaultIfEmpty(getFilterValue(table, "platform", filter), "jdbc");

    // A missing or non-boolean IsSessionProperty filter counts as false and takes the full listing
    // branch below.
    if (StringUtils.toBoolean(getFilterValue(table, "IsSessionProperty", filter), false)) {
        PropertyReader reader = PropertyCatalog.open(platform);
        // With no catalog for the platform, the table is empty rather than an error.
        if (reader == null) {
            return new ArrayList<ColumnProperties>();
        }

        String name;
        String value;
        while (reader.next()) {
            // Catalog field 13 marks session properties, and only those are listed here.
            if (!StringUtils.toBoolean(reader.get(13), false)) {
                continue;
            }
            name = reader.get(0);
            value = conn.getProperty(name);

            // setSize pads the vector with nulls so that set() by column index works; index 16 is
            // left null.
            Vector row = new Vector(selectColumns.length);
            row.setSize(selectColumns.length);
            row.set(0, name);
            row.set(1, "This is a session property, used to save information about this connection.");
            row.set(2, "String");
            row.set(3, "");
            row.set(4,"");
            row.set(5, "");
            row.set(6, "false");
            row.set(7, value);
            row.set(8, "true");
            row.set(9, null);
            row.set(10, name);
            row.set(11, null);
            row.set(12, null);
            row.set(13, null);
            row.set(14, "false");
            row.set(15, null);
            row.set(17, "");
            row.set(18, "false");
            rows.add(new PropertyRow(new RowEntry("", new RowValues(false, selectColumnMap, row, null)), true));
        }
    } else {
        // Holds the Visible filter values, or null when there is no Visible filter, in which case
        // no row is dropped for visibility.
        String[] visibleValues = getFilterValues(table, "Visible", filter);

        PropertyReader reader = PropertyCatalog.open(platform);
        if (reader == null) {
            return new ArrayList<ColumnProperties>();
        }

        String name;
        String value;

        String[] apiServerCredentialParameters = null;
        // For the apiserver platform, "RTK" is exempt both from the unsupported-property skip and
        // from the visibility filter.
        if (StringUtils.equalsIgnoreCase("apiserver", platform)) {
            apiServerCredentialParameters = new String[] { "RTK" };
        }

        while (reader.next()) {
            // Properties the connection's registry marks unsupported are skipped unless they are
            // in the apiserver exemption list.
            name = reader.get(0);
            // don't return props that the connector doesn't support
            if (conn.getPropertyRegistry().isUnsupported(name) && (apiServerCredentialParameters == null || StringUtils.indexOf(apiServerCredentialParameters, name) == -1))
                continue;
            // Password and sensitive values are never read from the connection; they always show
            // the fixed mask. External-token values keep only their scheme prefix.
            if (conn.getPropertyRegistry().isPassword(name) || conn.getPropertyRegistry().isSensitive(name)) {
                value = "*****";
            } else {
                value = conn.getProperty(name);
                // if the connection is configured to use an external token
                // show a masked external token value
                if (conn.getPropertyRegistry().isExternalToken(name, value)) {
                    value = "externalToken://*****";
                }
            }

            // Filter by visibility, except for the platform specific credential parameters
            if (visibleValues != null && (StringUtils.indexOf(visibleValues, (reader.isVisible() ? "true" : "false")) == -1) && (apiServerCredentialParameters == null || StringUtils.indexOf(apiServerCredentialParameters, name) == -1))
                continue;

            // A row reaches here only if its visibility string is among the filter values. For
            // example, a filter of Visible='true' drops properties where reader.isVisible() is
            // false.
            Vector row = new Vector(selectColumns.length);
            row.setSize(selectColumns.length);
            // Catalog field order differs from column order. Name takes field 1, while field 0,
            // the key used for lookups, goes to PropertyName at index 10.
            row.set(0, reader.get(1));
            row.set(1,  reader.get(5));
            row.set(2,  reader.get(2));
            row.set(3,  reader.get(4));
            row.set(4, reader.get(3));
            row.set(5,  reader.get(7));
            row.set(6, reader.get(6));
            row.set(7, value);
            row.set(8, reader.get(13));
            row.set(9, reader.get(9));
            row.set(10, name);
            String valStr = reader.get(10);
            // Empty ordinal strings become null, so the int columns hold null rather than "".
            row.set(11, (StringUtils.isNullOrEmpty(valStr) ? null : valStr));
            valStr = reader.get(11);
            row.set(12, (StringUtils.isNullOrEmpty(valStr) ? null : valStr));
            row.set(13, reader.get(12));
            row.set(14, reader.get(8));
            row.set(15, reader.get(14));
            row.set(17, reader.get(15));
            row.set(18, reader.get(18));
            rows.add(new PropertyRow(new RowEntry("", new RowValues(false, selectColumnMap, row, null)), true));
        }
    }

    return rows;
  }
}
