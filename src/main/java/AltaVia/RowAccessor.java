package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives typed access to the values of a row, one per column.
 */
abstract class RowAccessor {

	protected List rows = new ArrayList();

	public RowAccessor() {
	}
}
