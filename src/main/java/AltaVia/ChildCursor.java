package AltaVia;

/**
 * The rows of a child table, which a ResultSetCursor crosses with each row of its parent.
 */
class ChildCursor {
	final TableSpec rows;

	ChildCursor(TableSpec rows) {
		this.rows = rows;
	}

	boolean next() throws Exception {
		return rows.next();
	}

	/**
	 * Moves back before the first row, for the parent's next row (newParent) or after the rows are used up: the rows
	 * of a child table are the same for every parent row.
	 */
	void reset(boolean newParent) throws Exception {
		rows.reset();
	}
}
