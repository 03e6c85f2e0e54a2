package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one BatchOperation: an operation the service refused for its limit of concurrent requests
 * (RequestLimitException) is run again after a pause, a second longer each time, up to the connection's
 * MaxRetries times (3 when unset); the errors that stopped it are kept.
 */
public class BatchExecutor {
	private final Connection2 connection;
	private final BatchOperation operation;
	private final List<Exception> errors = new ArrayList<Exception>();

	public BatchExecutor(Connection2 connection, BatchOperation operation) {
		this.connection = connection;
		this.operation = operation;
	}

	public void run() throws Exception {
		int retries = connection.getInt("MaxRetries", 3);
		for (int attempt = 0; ; attempt++) {
			try {
				operation.execute();
				return;
			} catch (RequestLimitException e) {
				if (attempt >= retries) {
					errors.add(e);
					return;
				}
				connection.log(2, LogCategory.CLIENT, "The request limit was reached; sending again (" + (attempt + 1) + ").");
				Thread.sleep(1000L * (attempt + 1));
			}
		}
	}

	/** The errors that stopped the operation. */
	public List<Exception> getErrors() {
		return errors;
	}
}
