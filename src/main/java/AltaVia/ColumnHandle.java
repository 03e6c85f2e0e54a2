package AltaVia;

/**
 * The type of a cursor's column: its java.sql.Types code, its scale, and the most characters its text may have.
 */
class ColumnHandle {
	private final int sqlType;
	private final int scale;
	private final int maxLength;

	/**
	 * @param maxLength the most characters a VARCHAR value keeps; 0 for no limit
	 */
	ColumnHandle(int sqlType, int scale, int maxLength) {
		this.sqlType = sqlType;
		this.scale = scale;
		this.maxLength = maxLength;
	}

	public int getSqlType() {
		return sqlType;
	}

	public int getScale() {
		return scale;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
