package AltaVia;

import java.sql.Types;
import java.util.Stack;

/**
 * A cursor managing a set of child cursors.
 */
class ResultSetCursor extends CursorBase {
	/**
	 * The spec.
	 */
	private TableSpec spec;
	
	/**
	 * The columns.
	 */
	private CursorColumn[] columns;
	
	/**
	 * The related child cursors, linked to the current set of columns.
	 */
	private ChildCursor[] cursors;
	
	/**
	 * The row pointer.
	 */
	private int rowIndex;

	/**
	 * Indicates whether or not to convert date/times to GMT.
	 */
	private boolean convertDates;
	
	/**
	 * Cursors that are pending data retrieval.
	 */
	private Stack<ChildCursor> pending;
	
	/**
	 * Cursors that have advanced a row.
	 */
	private Stack<ChildCursor> advanced;
	
	/**
	 * Indicates whether the cursor needs to be reset.
	 */
	private boolean needsReset;

	/**
	 * columns must be assigned before loadHandles, which reads them. needsReset makes the first
	 * next() load the first spec row.
	 */
	public ResultSetCursor(TableSpec spec, Connection2 options, CursorColumn[] columns, ChildCursor[] cursors) throws Exception {
		super(options, null);
		this.spec = spec;
		this.columns = columns;
		this.cursors = cursors;
		this.needsReset = true;
		this.pending = new Stack<ChildCursor>();
		this.advanced = new Stack<ChildCursor>();
		this.rowIndex = -1;
		this.handles = loadHandles();
		initializeBindings();
		convertDates = options.getBoolean("convertdatetimetogmt", false);
	}

	@Override
	public boolean isForwardOnly() throws Exception {
		return false;
	}

	@Override
	public boolean next() throws Exception {
		// Rows are the cross product of each spec row with every combination of child rows.
		// Children restart whenever spec moves to its next row.
		if (needsReset) {
			if (!resetCursor()) return false;
		}
		boolean didNext = advanceRows();
		// If none read... or consumed.... needs reset!
		needsReset = !didNext;
		if (!didNext) {
			// Children are exhausted, so move spec on and restart them. The result of spec.next()
			// decides whether a row is returned.
			didNext = resetCursor();
			if (didNext)
				advanceRows();
		}
		// rowIndex starts at -1, so the first returned row has index 0.
		if (didNext) rowIndex++;
		return didNext;
	}

	@Override
	public boolean isNull(int idx) throws Exception {
		return false;
	}

	@Override
	public void close() throws Exception {
		if (!closed) {
			spec.close();
			super.close();
		}
	}

	@Override
	public int getRowIndex() {
		return rowIndex;
	}

	@Override
	public int getRecordCount() throws Exception {
		return spec.getRowCount();
	}

	@Override
	public void setMonitor(StatementMonitor monitor) {
		spec.setMonitor(monitor);
	}
	
	@Override
	public Object getObject(int columnIndex) throws Exception {
		// -99 marks "no type requested". readValue then uses the handle's SQL type, or VARCHAR
		// when there are no handles.
		return getObject(columnIndex, -99);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getObject(int columnIndex, int sqlType) throws Exception {
		return readValue(columnIndex, sqlType);
	}
	
	/**
	 * Retrieve a column value.
	 */
	private Object readValue(int columnIndex, int sqlType) throws Exception {
		// An out-of-range index returns null rather than throwing.
		if (columnIndex >= 0 && columnIndex < columns.length) {
			int targetType;
			if (sqlType == -99)
				targetType = Types.VARCHAR;
			else
				targetType = sqlType;
			int scale = 0;
			
			if (columnIndex > -1 && handles!=null) {
				ColumnHandle handle = this.handles[columnIndex];
				if (sqlType == -99)
					targetType = handle.getSqlType();
				// Only these numeric types take a scale from the handle; all other types keep
				// scale 0.
				switch (targetType) {
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.NUMERIC:
				case Types.FLOAT:
					scale = handle.getScale();
				}
			}

			CursorColumn f = columns[columnIndex];
			// Computed columns skip text conversion and length truncation.
			if (f.isComputed())
				return f.getValue(spec, targetType);
			String normalized = f.getText(spec);
			if (targetType == -99)
				targetType = handles[columnIndex].getSqlType();
			try {
				Object value = bindings[columnIndex].converter.convert(normalized, targetType, scale, convertDates);
				
				// Check for a value being a String and exceeding max length...
				if (value != null && targetType == Types.VARCHAR) {
					String s = value.toString();
					int len = handles[columnIndex].getMaxLength();
					// A max length of 0 or less means no limit. With max 5, "abcdefg" becomes
					// "abcde".
					if (len > 0) {
						if (len < s.length()) {
							value = s.substring(0, len);
						}
					}
				}

				return value;
			} catch (Exception wrappedEx) {
				// For types that ignore conversion errors, the error is logged when a logger
				// exists and null is returned. Other errors propagate.
				if (ignoresConversionErrors(targetType)) {
					if (this.context != null) {
						LogWriter logger = this.context.getLogger();
						if (logger != null) {
							logger.log(0, LogCategory.CONVERSION, StringUtils.getMessage(wrappedEx));
						}
					}
					return null;
				}
				throw wrappedEx;
			}
		}
		return null;
	}

	/**
	 * Load the column handles.
	 */
	private ColumnHandle[] loadHandles() throws Exception {
		ColumnHandle[] h = new ColumnHandle[columns.length];
		for (int i = 0; i < h.length; i++) {
			h[i] = columns[i].getHandle();
		}
		return h;
	}

	/**
	 * Advances the deepest advanced cursor that still has rows. Exhausted
	 * cursors are reset and moved back to the pending list.
	 */
	private boolean advance() throws Exception {
		// Works like an odometer: the top of advanced is the innermost child. An exhausted child
		// is reset and moved to pending, so advanceRows restarts it.
		while (!advanced.empty()) {
			ChildCursor cursor = advanced.pop();
			if (cursor.next()) {
				advanced.push(cursor);
				return true;
			}
			cursor.reset(false); // Consume
			pending.push(cursor);
		}
		return false;
	}

	/**
	 * Advances every cursor. If any cursor cannot be advanced, the process will reset.
	 * This will iterate until every active cursor has been advanced a row.
	 */
	private boolean advanceRows() throws Exception {
		// With nothing pending, every child already holds a row, so the innermost one must move
		// first.
		if (pending.empty()) {
			if (advance() == false) return false;
		}
		while (pending.size() > 0) {
			ChildCursor cursor = pending.pop();
			if (cursor.next()) {
				advanced.push(cursor);
			} else {
				cursor.reset(false); // Consume
				pending.push(cursor);
				return advance();
			}
		}
		return true;
	}
	
	/**
	 * Re-sets every cursor and re-initializes the pending list.
	 */
	private boolean resetCursor() throws Exception {
		needsReset = false;
		boolean didReset = spec.next();
		pending.clear();
		advanced.clear();
		// Pushed in reverse so cursors[0] is popped first and ends up outermost, at the bottom of
		// advanced.
		for (int i = cursors.length - 1; i >= 0; i--) {
			cursors[i].reset(true);
			pending.push(cursors[i]);
		}
		return didReset;
	}
}
