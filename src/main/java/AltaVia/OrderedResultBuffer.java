package AltaVia;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Batches may arrive from any thread in any order, but rows are stored and written strictly by
 * batch number starting at 0. A missing number holds back every later batch.
 */
public class OrderedResultBuffer {
	private RowWriter writer;
	private Vector<ColumnProperties> rows;
	private Hashtable<Integer, Vector<ColumnProperties>> pending;
	private final Object lock = new Object();
	private List<ColumnInfo> cols;
	private Connection2 connection;
	private int nextBatch = 0;
	
	public OrderedResultBuffer(Connection2 connection) throws MetadataException {
		this.pending = new Hashtable<Integer, Vector<ColumnProperties>>();
		this.rows = new Vector<ColumnProperties>();
		
		this.connection = connection;
		
		// reset column list
		try {
			ResultTable t = connection.getResultTable();
			if(t.hasKey(ResultTable.DEFAULT_KEY)) {
				t.removeKey(ResultTable.DEFAULT_KEY);
			}

			t.reset();
		} catch (Exception e) {
			throw ExceptionFactory.wrap(e);
		}
		
		// set output writer
		this.writer = connection.getResultTable().getWriter();
		
		// capture the list of columns before processing starts
		this.cols = connection.getResultTable().getColumns();
	}
	
	public void addColumn(ColumnInfo col) {
		this.cols.add(col);
		this.writer.addColumns(col);
	}
	
	public void add(int n, Vector<ColumnProperties> batch) {
		synchronized(lock) {
			// A null batch is dropped without advancing, so later batches wait until that number
			// arrives with a non-null batch.
			if(batch == null) {
				return;
			}
			
			// put the entry into pending
			pending.put(n, batch);
			
			// did we just add the next needed batch
			flushPending();
		}
	}
	
	/**
	 * Reached only from add with the lock held. The recursion flushes each consecutive run of
	 * batch numbers.
	 */
	private void flushPending() {
		if(pending.containsKey(nextBatch)) {
			// insert the batch into our rows
			synchronized(lock) {
				Vector<ColumnProperties> batch = pending.get(nextBatch);
				appendRows(batch);
				pending.remove(nextBatch);				
			}
			
			// it worked fine; increment the batch number
			advanceBatch();
			
			// there may be more in pending to append
			flushPending();
		}
	}
	
	private void appendRows(Vector<ColumnProperties> batch) {
		for(ColumnProperties row : batch) {
			this.rows.add(row);
			
			Vector<String> values = new Vector<String>(cols.size());
			for(ColumnInfo col : cols) {
				String val = "";
				try {
					val = row.get(col.getName());
				} catch(Exception e) {
					// ignore because column not in set
				}
				values.add(val);
			}
			
			try {
				writer.writeRow(values);
			} catch(Exception e) {
				// ignore write errors
			}
		}
	}
	/**
	 * Advances to the next expected batch number.
	 */
	private void advanceBatch() {
		nextBatch++;
	}	
	
	public Vector<ColumnProperties> getResults() {
		synchronized(lock) {
			// Returns the live vector, not a copy.
			return this.rows;
		}
	}
}
