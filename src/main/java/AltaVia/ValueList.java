/*
 * Holds the expressions of an IN list and copies the array when built and when read; the list is
 * constant only if every member is.
 */
package AltaVia;

/**
 * The values of an IN list: <code>('a', 'b', @p)</code>.
 */
public class ValueList extends MappedExpression {
	private final MappedExpression[] values;

	public ValueList(MappedExpression... values) {
		this.values = values.clone();
	}

	public SqlNode[] getValues() {
		return values.clone();
	}

	@Override
	public boolean isConstant() {
		// An empty list counts as constant, because no member fails the check.
		for (MappedExpression value : values) {
			if (!value.isConstant())
				return false;
		}
		return true;
	}

	@Override
	protected void copyTo(MappedExpression dstExpr) {
	}

	@Override
	public Object clone() {
		return new ValueList(values);
	}
}
