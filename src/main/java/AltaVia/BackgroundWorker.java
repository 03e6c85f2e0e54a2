package AltaVia;

import java.util.Calendar;
import java.util.Vector;

//base class for background workers that drain a shared queue
abstract class BackgroundWorker implements Runnable
{
	private String name;
	private Vector queue;
	protected String tag;
	private volatile boolean stopped;
	/**
	 * This lock is static, so all BackgroundWorker instances share it.
	 */
	protected static Object lock = new Object();//static lock

	/**
	 * Initializes a new instance of the <code>BackgroundWorker</code> class.
	 *
	 * @param name thread name
	 * @param tag literal request string value
	 * @param queue update queue
	 */
	public BackgroundWorker(String name, String tag, Vector queue)
	{
		this.name = name;
		this.tag = tag;
		this.queue = queue;
		this.stopped = false;
	}

	/**
	 * Processes queued items until the queue stays empty for two seconds
	 * or the worker is stopped.
	 */
	@Override
	public void run()
	{
		// stopped is reset here, so a cancel() issued before run() starts has no effect.
		stopped = false;

		//don't bother if this isn't an actual update
		//that needs to be sent off
		if (StringUtils.isNullOrEmpty(tag))
		{
			//make sure we cancel the thread, otherwise it will keep
			//looping
			stopped = true;
			return;
		}

		try
		{
			boolean isLast = false;

			initialize();//prep function

			// The worker exits once 2000 ms pass with an empty queue. Every non-empty drain pushes
			// the deadline another 2000 ms out.
			long timeout = now() + 2000L;
			while(true)
			{
				//canceled operation
				if (stopped)
					isLast = true;

				//get all existing update items in the queue and remove them from the queue
				//so it is safe to continue working on
				Vector items = null;
				// The queue is snapshotted and cleared under its lock, so producers can keep
				// adding while the items are handled outside it.
				synchronized(queue)
				{
					items = (Vector)queue.clone();
					queue.clear();
				}

				//how many updates?
				int count = items.size();

				//time to stop ...
				if (now() > timeout && count == 0)
					break;

				//update one item at a time
				for (int i = 0; i < count; i++)
				{
					QueueItem update = (QueueItem)items.get(i);
					try
					{
						// islast is true only for the final item of this snapshot, not the final
						// item overall.
						handle(update.getNumber(), update.getName(), i == count - 1);
					}
					catch (Exception e)//report it and go on with the other items
					{
						ErrorLog.log(e);
					}
				}

				synchronized(queue)
				{
					// After cancel(), one more drain runs, because isLast is set at the top of the
					// loop, and then the loop exits.
					if (stopped && isLast)
						break;

					// wait() needs the queue monitor, which is why this runs inside synchronized.
					// It releases the monitor while waiting.
					if (count == 0)
					{
						//wait 100ms , then loop again. This is done to avoid CPU
						//spins unnecessarily.
						pause(queue, 100);
					}
					else
					{
						//we have updates re-initialize the timeout.
						timeout = now() + 2000L;
					}
				}
			}
		}
		catch (Exception e)
		{
			//nothing to do really..the thread is quitting
		}
		finally
		{
			try
			{
				// finish() runs even if initialize() or the loop threw.
				finish();//signal teardown processes
				stopped = true;
			}
			catch (Exception e1)//swallow any problems...it is a loose end.
			{
			}
		}
	}

	/**
	 * Called to stop this updater.
	 */
	public void cancel()
	{
		stopped = true;
	}

	/**
	 * Called before updates begin being sent.
	 *
	 * @throws Exception general error
	 */
	protected abstract void initialize() throws Exception;

	/**
	 * Called to actually send the update.
	 *
	 * @param number state number
	 * @param v update unique schema name
	 * @param islast true if this is the last processed item.
	 * @throws Exception general error
	 */
	protected abstract void handle(int number, String v, boolean islast)
		throws Exception;

	/**
	 * Called when all updates have been processed.
	 *
	 * @throws Exception general error
	 */
	protected abstract void finish() throws Exception;

	/**
	 * Gets the name of this thread.
	 *
	 * @return the name of this thread
	 */
	protected String getName()
	{
		return name;
	}

	private static void pause(Object monitor, int milliseconds)
	{
		try
		{
			// The caller must hold the monitor, otherwise wait() throws
			// IllegalMonitorStateException.
			monitor.wait(milliseconds);
		}
		catch (InterruptedException ex)
		{
			ErrorLog.log(ex);
		}
	}

	private static long now()
	{
		// This is wall-clock time, so changing the system clock shifts the idle timeout.
		return Calendar.getInstance().getTimeInMillis();
	}
}
