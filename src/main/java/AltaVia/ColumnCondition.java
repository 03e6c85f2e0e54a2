package AltaVia;

/**
 * A condition on one column, such as <code>Name = 'x'</code> or <code>Name IN ('a', 'b')</code>.
 */
public interface ColumnCondition {
	/** The column; null when the condition is not on a column. */
	String getColumnName();

	/** What the column is compared to: a value, or a ValueList. */
	SqlNode getOperand();
}
