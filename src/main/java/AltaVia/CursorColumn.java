package AltaVia;

/**
 * A column of a ResultSetCursor: which column it reads, of the parent's row or of a child cursor's row, and its type.
 */
class CursorColumn {
	private final ChildCursor child;
	private final int index;
	private final ColumnHandle handle;
	private final boolean computed;

	/**
	 * @param child    the child cursor whose row the column reads; null for the parent's row
	 * @param index    the (0-based) column of that row
	 * @param computed true when the row gives the value in the type asked for itself; the cursor converts the text of
	 *                 other columns
	 */
	CursorColumn(ChildCursor child, int index, ColumnHandle handle, boolean computed) {
		this.child = child;
		this.index = index;
		this.handle = handle;
		this.computed = computed;
	}

	boolean isComputed() {
		return computed;
	}

	Object getValue(TableSpec parent, int sqlType) throws Exception {
		return source(parent).getObjectRange(index, sqlType);
	}

	/**
	 * The text of the value; null for NULL.
	 */
	String getText(TableSpec parent) throws Exception {
		return ValueFormatter.DEFAULT.format(source(parent).getObject(index));
	}

	ColumnHandle getHandle() {
		return handle;
	}

	private TableSpec source(TableSpec parent) {
		return child == null ? parent : child.rows;
	}
}
