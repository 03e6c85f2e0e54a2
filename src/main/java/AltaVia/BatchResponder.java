/*
 * Runs one request of a batch and reports a per-row outcome to the owning statement. execute
 * builds a parser over a new table writer, registers this object as its row handler and sends the
 * request. run then drives the BatchExecutor and records an error if none is stored yet. In its
 * finally block, run hands the rows, stamped by applyResultToRows, to statement.sendBatch under
 * this responder's index. Rows come either from the constructor or, when none were given, from
 * addRowFromValue as the parser reports rows that carry an id.
 */
package AltaVia;

import java.util.List;
import java.util.Vector;

public class BatchResponder implements BatchOperation, ResponseTask, WriterListener {

	/**
	 * Position of this request within the batch; getIdText returns it as text and sendBatch
	 * receives it with the rows.
	 */
	protected final int index;
	protected final String name;
	/**
	 * Starts as an empty vector and is replaced only by a non-empty vector passed to the
	 * constructor.
	 */
	protected Vector<ColumnProperties> rows =new Vector<ColumnProperties>();
	protected StatementBase statement;
	protected MetadataException error;
	protected BatchExecutor executor;
	/**
	 * True only when the caller supplied a non-empty row vector; it stops addRowFromValue from
	 * appending response rows.
	 */
	protected boolean hasRows;

	BatchResponder(int idx, String name, StatementBase statement, Vector<ColumnProperties> rows) {
		index = idx;
		this.statement = statement;
		this.name = name;
		executor = new BatchExecutor(statement.connection, this);
		// A null or empty vector keeps the default empty vector and leaves hasRows false, so rows
		// are collected from the response instead.
		if (rows != null && rows.size() > 0) {
			this.rows = rows;
			hasRows = true;
		}
	}

	@Override
	public void execute() throws Exception {
		MetadataTableWriter writer = new MetadataTableWriterFactory().create();
		ResponseParser parser = statement.createParser(writer);
		parser.setHandler(this);
		BatchRequest request = new BatchRequest(statement.createRequest(), parser);
		request.setName(name);
		try {
			request.send();
		} catch (MetadataException mex) {
			//check if the concurrent request limit was exceeded
			if(StringUtils.contains(StringUtils.getMessage(mex), "Number of concurrent requests exceeded the limit", true)){
				// The limit case is rethrown as RequestLimitException and escapes execute; any
				// other MetadataException is stored in error and surfaced later by run.
				throw new RequestLimitException(mex.getStatusCode(), mex.getMessage());
			} else {
				error = mex;
			}
		}
	}

	@Override
	public List<ColumnProperties> getResultRows() throws Exception {
		return null;
	}

	@Override
	public String getIdText() {
		return String.valueOf(index);
	}

	@Override
	public void run(ResponseWriter responseWriter) throws Exception {
		try {
			executor.run();

			List<?> errors = executor.getErrors();
			// Only the first executor error is turned into a MetadataException, and only when no
			// error is stored yet; the cast expects that entry to be a MetadataException.
			if (errors.size() > 0 && error == null) {
				error = new MetadataException(((MetadataException) errors.get(0)).getStatusCode(), 
						StringUtils.getMessage((Throwable)errors.get(0)), (Throwable)errors.get(0));
			}
		} catch (MetadataException mex) {
			if (error == null) {
				error = mex;
			}
			throw mex;
		} catch (Exception ex) {
			if (error == null) {
				error = ExceptionFactory.wrap(ex);
			}
			throw ex;
		} finally {
			// Runs on success and failure alike, so the statement receives its rows marked with
			// the outcome even while an exception propagates.
			statement.sendBatch(index, applyResultToRows());
		}
		// The error is thrown only when there are no rows to carry it; otherwise the failure is
		// reported through the rows' error fields.
		if (error != null && rows.size() == 0) {
			throw error;
		}
	}

	protected Vector<ColumnProperties> applyResultToRows() {
		// Every row gets the same outcome: with no error, Success=true and AffectedRows=1; with an
		// error, Success=false, AffectedRows=0 and the error's message, description and status
		// code.
		boolean success = (error == null);
		String errorMsg = "";
		String errorStatusCode = "";
		String errorDescription = "";
		if (!success) {
			errorStatusCode = error.getStatusCode();
			errorDescription = error.getDescription();
			errorMsg =StringUtils.getMessage(error);
		}

		try {
			for (ColumnProperties row : rows) {
				if (success) {
					row.set("Success", "true");
					row.set("AffectedRows", "1");
				} else {
					row.set("Success", "false");
					row.set("AffectedRows", "0");
					row.set("ErrorMessage", errorMsg);
					row.set("ErrorDescription", errorDescription);
					row.set("ErrorStatusCode", errorStatusCode);
				}
			}
		} catch (RuntimeException ex) {
			//ignore
		}
		return rows;
	}

	@Override
	public void addRowFromValue(MetadataTableWriter writer) throws MetadataException {
		// Caller-supplied rows take precedence; response rows are collected only when none were
		// given.
		if (hasRows) {
			return;
		}

		//extract the id from the mdw
		String id = StringUtils.isNullOrEmpty(statement.idColumn)?
				null : writer.getCurrentRow().get(statement.idColumn);

		// if we do not have an id to send back, then do not add the
		// row to the response
		if (StringUtils.isNullOrEmpty(id)) {
			return;
		}
		// Each collected row holds only the id value, keyed by statement.idColumn.
		ColumnProperties row = RowFactory.newRow();
		row.set(statement.idColumn, id);
		rows.add(row);
	}

}
