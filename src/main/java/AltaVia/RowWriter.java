package AltaVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Writes the rows of a result into a result table: a header of columns and one value per column in each row.
 */
public class RowWriter
{
    final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    final List<Vector<String>> rows = new ArrayList<Vector<String>>();

    public void addColumns(ColumnInfo column)
    {
        columns.add(column);
    }

    public void writeRow(Vector<String> values)
    {
        rows.add(values);
    }
}
