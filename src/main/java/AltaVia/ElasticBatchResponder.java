package AltaVia;

import java.util.Vector;

/**
 * The request of a bulk operation on an elastic table, whose rows are known before it is sent: they are marked
 * by the request's outcome as BatchResponder marks them.
 */
public class ElasticBatchResponder extends BatchResponder {
	/**
	 * Package-private, so only code in this package builds one, and it hands over the rows at
	 * construction.
	 */
	ElasticBatchResponder(int idx, String name, StatementBase statement, Vector<ColumnProperties> rows) {
		super(idx, name, statement, rows);
	}
}
