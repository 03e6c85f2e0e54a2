package AltaVia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on as many threads as the parallelism (at least one); a task's error goes to the collector, and no
 * task is started once there is one.
 */
public class ItemSender implements ResponseWriter {
	private final ErrorCollector errors;
	private final ExecutorService threads;

	public ItemSender(ErrorCollector errors, int parallelism) {
		this.errors = errors;
		this.threads = Executors.newFixedThreadPool(Math.max(1, parallelism));
	}

	public void send(ResponseTask task) {
		threads.execute(() -> {
			if (errors.hasErrors())
				return;
			try {
				task.run(this);
			} catch (Throwable e) {
				errors.add(e);
			}
		});
	}

	/** Waits for the tasks sent to end. */
	public void finish() throws MetadataException {
		threads.shutdown();
		try {
			threads.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MetadataException("ItemSender", "The wait for the requests was interrupted.", e);
		}
	}

	/** Stops the tasks still running. */
	public void close() {
		threads.shutdownNow();
	}
}
