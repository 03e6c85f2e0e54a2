package AltaVia;

import java.util.Vector;

class ResultBundle {
	
	public Options options = new Options();
	public Vector<ResultItem> items = new Vector<ResultItem>();
	
}
