package AltaVia;

import java.util.ArrayList;

/**
 * A list of columns, such as the key columns of a table.
 */
public class ColumnInfoList<T extends ColumnInfo> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
}
