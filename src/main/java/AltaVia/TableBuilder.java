package AltaVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Builds a table of rows held in memory: the columns, and each row's values in the columns' order.
 */
public class TableBuilder {
	private final List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
	private ColumnInfo[] columns = new ColumnInfo[0];

	/** A builder for the provider's context; the source the rows come from is not kept. */
	public TableBuilder(ProviderContext context, Object source) {
	}

	public TableBuilder withRows(ColumnInfo[] columns, Vector<Vector> values) {
		this.columns = columns;
		for (Vector row : values) {
			ColumnProperties r = RowFactory.newRow();
			for (int i = 0; i < columns.length && i < row.size(); i++) {
				if (row.get(i) != null) {
					r.set(columns[i].getName(), String.valueOf(row.get(i)));
				}
			}
			rows.add(r);
		}
		return this;
	}

	public TableSpec build() {
		return new ListResultSet(null, rows, columns);
	}
}
