package AltaVia;

import java.util.Hashtable;

/**
 * Guards exclusive access to replication, one lock per key.
 */
class ReplicateGuard extends ExclusiveLock {

    /**
     * One per key. available is true while no holder owns the key.
     */
    class WaitState {
         public Object monitor = new Object();
         public boolean available = true;
    }

    private static final Object LOCK = new Object();

    /**
     * Static, so every instance with the same key shares one state and all of them wait on LOCK.
     */
    private static final Hashtable<String, WaitState> states = new Hashtable<String, WaitState>();

    private String key;

    public ReplicateGuard(String key) throws MetadataException {
        this.key = key;
    }

    /**
     * Atomically test-and-take exclusive access or wait up to the given timeout.
     *
     * @param timeout
     *            the number of milliseconds to wait
     * @throws Exception
     *             if replication is busy.
     */
    @Override
    public void acquire(int timeout) throws Exception {
        WaitState state = null;
        // Fast path: creates the state on first use of a key and takes it at once if free.
        synchronized (LOCK) {
            if (states.containsKey(key)) {
                state = states.get(key);
             } else {
                state = new WaitState();
                states.put(key, state);
             }
            if (state.available) {
                state.available = false;
                return;
            }
        }

        // LOCK is released between the two blocks, so the loop re-checks available before waiting.
        // With timeout 0, the deadline is now and a busy key fails without waiting.
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (LOCK) {
            try {
                // wait for the holder's release, until the deadline; then take the lock
                while (!state.available) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new ReplicationBusyException("Replicate is busy.");
                    }
                    // Waits on LOCK, the monitor that release notifies. A wakeup for another key
                    // just loops and re-checks.
                    waitOn(LOCK, (int) left);
                }
                state.available = false;
            } catch (Exception e) {
                throw new ReplicationBusyException("Replicate is busy.");
            }
        }
    }

    /**
     * Release the exclusive access lock and notify any waiters.
     */
    @Override
    public void release() throws Exception
    {
        // Releasing a key that was never acquired does nothing. notifyAll wakes every waiter and
        // each re-checks its own key's state.
        synchronized (LOCK) {
            if(states.containsKey(key))
            {
                WaitState state = states.get(key);
                state.available = true;

                synchronized (state) {
                    notifyWaiter(LOCK);
                }
            }
        }
    }

    /**
     * Helper method to invoke the monitor.wait() method
     *
     * @param milliseconds
     *            the number of milliseconds to wait
     */
    private static void waitOn(Object monitor, int milliseconds) throws Exception {
        try {
            monitor.wait(milliseconds);
        } catch (InterruptedException e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Helper method to invoke the monitor.notify() method
     */
    private static void notifyWaiter(Object monitor) throws Exception {
        monitor.notifyAll();
    }

}
