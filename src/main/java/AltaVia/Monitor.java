package AltaVia;

/** Waiting on, and waking, the threads that share an object; the caller holds the object's lock. */
final class Monitor
{
	private Monitor()
	{
	}

	/** Waits until woken or until the time is up; an interrupt ends the wait and stays set on the thread. */
	static void waitFor(Object lock, int milliseconds)
	{
		try
		{
			lock.wait(milliseconds);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	static void notifyWaiters(Object lock)
	{
		lock.notifyAll();
	}
}
