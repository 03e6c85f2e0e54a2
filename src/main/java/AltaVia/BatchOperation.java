package AltaVia;

import java.util.List;

/**
 * One request of a bulk operation, as a BatchExecutor runs it: execute sends it (a RequestLimitException asks for
 * it to be sent again later).
 */
public interface BatchOperation {
	void execute() throws Exception;

	/** The result rows of the request. */
	List<ColumnProperties> getResultRows() throws Exception;
}
