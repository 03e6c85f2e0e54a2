/*
 * Column codec whose constructor only passes the default format and two fixed numbers to its
 * parent.
 */
package AltaVia;

class VarcharCodec extends ColumnCodec {
	public VarcharCodec() {
		super(DEFAULT_FORMAT, 1, 3);
	}
}
