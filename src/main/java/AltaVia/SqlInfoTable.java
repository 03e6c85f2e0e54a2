/*
 * Lists, as a two-column system table of NAME and VALUE rows, seven facts the JDBC
 * DatabaseMetaData of the connection's database reports: product name and version, identifier
 * quote string, extra SQL keywords, and the numeric, string and date function lists.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_sqlinfo: what the SQL of the connection's database offers, by name.
 */
class SqlInfoTable extends SystemTable {

    SqlInfoTable() {
        super("sys_sqlinfo");
    }

    @Override
    public void defineColumns() throws Exception {
        // The columns are assigned before the base definition runs, so it sees them; VALUE is wide
        // because the keyword and function lists can be long.
        columns = new ColumnInfo[] { stringColumn(0, "NAME", 255), stringColumn(1, "VALUE", 4000) };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        // The metadata is fetched on each call rather than kept, so the rows reflect the
        // connection at that moment.
        java.sql.DatabaseMetaData md = context.getMetadata().getDatabaseMetaData();
        rows.add(row("NAME", "PRODUCT_NAME", "VALUE", md.getDatabaseProductName()));
        rows.add(row("NAME", "PRODUCT_VERSION", "VALUE", md.getDatabaseProductVersion()));
        rows.add(row("NAME", "IDENTIFIER_QUOTE", "VALUE", md.getIdentifierQuoteString()));
        // JDBC returns the keyword and function lists as one comma-separated text, which lands
        // whole in a single VALUE cell.
        rows.add(row("NAME", "KEYWORDS", "VALUE", md.getSQLKeywords()));
        rows.add(row("NAME", "NUMERIC_FUNCTIONS", "VALUE", md.getNumericFunctions()));
        rows.add(row("NAME", "STRING_FUNCTIONS", "VALUE", md.getStringFunctions()));
        rows.add(row("NAME", "DATE_FUNCTIONS", "VALUE", md.getTimeDateFunctions()));
        return rows;
    }
}
