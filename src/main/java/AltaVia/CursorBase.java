package AltaVia;

/**
 * The base of the cursors that convert the text of their columns: the connection's options, the handle of each
 * column with the converter of its values, and the settings whose log takes conversion warnings.
 */
abstract class CursorBase {
	/**
	 * The options of the connection.
	 */
	protected final Connection2 options;

	/**
	 * The settings whose log takes warnings; may be null.
	 */
	protected final ConnectionSettings context;

	/**
	 * The type of each column.
	 */
	protected ColumnHandle[] handles;

	/**
	 * The converter of each column.
	 */
	protected Binding[] bindings;

	protected boolean closed;

	protected CursorBase(Connection2 options, ConnectionSettings context) {
		this.options = options;
		this.context = context;
	}

	/**
	 * Gives each column of the handles a converter of its own.
	 */
	protected void initializeBindings() {
		bindings = new Binding[handles.length];
		for (int i = 0; i < bindings.length; i++) {
			bindings[i] = new Binding(ValueFormatter.DEFAULT.create());
		}
	}

	/**
	 * True when a value that is no value of the type is read as null: the IgnoreTypeErrors property lists the type
	 * (by name or code, separated by commas) or is "*".
	 */
	protected boolean ignoresConversionErrors(int sqlType) {
		String types = options.getProperty("ignoretypeerrors");
		if (StringUtils.isNullOrEmpty(types)) return false;
		for (String type : StringUtils.split(types, ',')) {
			if (type.trim().equals("*") || JdbcTypes.parseType(type) == sqlType) return true;
		}
		return false;
	}

	public void close() throws Exception {
		closed = true;
	}

	public abstract boolean isForwardOnly() throws Exception;

	public abstract boolean next() throws Exception;

	public abstract boolean isNull(int idx) throws Exception;

	/**
	 * The (0-based) number of the current row.
	 */
	public abstract int getRowIndex();

	public abstract int getRecordCount() throws Exception;

	public abstract void setMonitor(StatementMonitor monitor);

	public abstract Object getObject(int columnIndex) throws Exception;

	/**
	 * The value of the column as the java.sql.Types type; -99 for the column's own type.
	 */
	public abstract Object getObject(int columnIndex, int sqlType) throws Exception;

	/**
	 * The converter of one column's values.
	 */
	protected static final class Binding {
		final ValueFormatter converter;

		Binding(ValueFormatter converter) {
			this.converter = converter;
		}
	}
}
