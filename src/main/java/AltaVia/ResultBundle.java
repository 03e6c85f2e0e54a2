/*
 * Holds result options together with the list of result items.
 */
package AltaVia;

import java.util.Vector;

class ResultBundle {
	
	public ResultOptions options = new ResultOptions();
	public Vector<ResultItem> items = new Vector<ResultItem>();
	
}
