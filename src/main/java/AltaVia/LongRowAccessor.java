/*
 * Row accessor that reads a column by unboxing a stored Long.
 */
package AltaVia;

class LongRowAccessor extends RowAccessor {

	public LongRowAccessor() {
		super();
	}

	public long getLong(int col) {
		return ((Long)rows.get(col)).longValue();
	}
	
}
