package AltaVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The description of a command's result for a session that only describes: its columns and rows.
 */
class DescribeCommand {

    private final Object source;
    private ColumnInfo[] columns = new ColumnInfo[0];
    private final List<ColumnProperties> rows = new ArrayList<ColumnProperties>();

    /** A description for the session; source is what the rows come from, or null. */
    DescribeCommand(Session session, Object source) {
        this.source = source;
    }

    /** Describes the result: its columns, and its rows as one value per column. */
    public DescribeCommand describe(ColumnInfo[] columns, Vector<Vector> rows) {
        this.columns = columns;
        for (Vector values : rows) {
            ColumnProperties row = RowFactory.newRow();
            for (int i = 0; i < columns.length && i < values.size(); i++) {
                row.set(columns[i].getName(), values.get(i) == null ? null : String.valueOf(values.get(i)));
            }
            this.rows.add(row);
        }
        return this;
    }

    public QueryResult toResult() {
        return new QueryResult(new ListResultSet(source, rows, columns), -1, false);
    }
}
