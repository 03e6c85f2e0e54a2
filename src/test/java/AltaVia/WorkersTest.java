/*
 * Runs the two worker types against recording subclasses and checks what they were asked to do.
 * The event worker runs on its own thread against a shared queue, and the test joins it before
 * reading the log. The background worker runs on the test thread, so its log is complete once run
 * returns. Each host or worker records calls as short strings, and the tests compare them with the
 * expected order.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The script event worker and the batched background worker. */
class WorkersTest {
    /** A host as the program hands one in: its runner records each event and fails on "onCrash". */
    static class Host extends ScriptHost {
        /**
         * The runner is called on the worker thread while the test reads this list after the join,
         * so the list is synchronized.
         */
        final List<String> runs = Collections.synchronizedList(new ArrayList<>());

        public Object getSession() { return "session"; }

        public ScriptRunner getRunner(Object request, Object response, Object user, Object target, int options) {
            // The runner records the target and options it was built with, so the expected strings
            // show which ones the worker passed.
            return (name, payload, flags, oldPayload, extraPayload) -> {
                Map<?, ?> values = (Map<?, ?>) payload.getValue();
                // For the error handler it records the payload's script and type entries instead
                // of the whole map; the third expected entry, "onCrash error", comes from this.
                runs.add(name + " " + target + " " + options + " " + (name.equals("onError") ? values.get("script") + " " + values.get("type") : values));
                if (name.equals("onCrash"))
                    throw new IllegalStateException("no stock");
            };
        }
    }

    @Test
    void drainsQueuedScriptEventsAndReportsAFailureToTheErrorHandler() throws Exception {
        System.setProperty("AltaVia.features", "55");
        // This static field is shared by every host, and it names the event the failure is
        // reported to in the expected runs below.
        ScriptHost.errorHandlerScript = "onError";
        Host host = new Host();
        ArrayList<ScriptEvent> queue = new ArrayList<>();
        queue.add(new ScriptEvent("onOrder", Map.of("id", 7), null, null, "orders"));
        queue.add(new ScriptEvent("onCrash", Map.of("id", 8), null, null, "stock"));
        // The worker gets the same list the test checks afterwards, so the emptiness assertion
        // shows that the worker drained it.
        EventQueueWorker worker = new EventQueueWorker(host, queue);
        Thread thread = new Thread(worker);
        thread.start();
        // The bounded join and the isAlive check show that the worker stopped once the queue was
        // empty, not that the wait ran out.
        thread.join(10000);
        assertFalse(thread.isAlive());
        // The queued events run in order, and the exception from onCrash is followed by an onError
        // run with a null target that names the failing script.
        assertEquals(List.of("onOrder orders 8 {id=7}", "onCrash stock 8 {id=8}", "onError null 8 onCrash error"), host.runs);
        assertTrue(queue.isEmpty());
    }

    /** Records what the worker is asked to do. */
    static class Recorder extends BackgroundWorker {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        Recorder(String tag, Vector queue) { super("updates", tag, queue); }

        protected void initialize() { calls.add("initialize"); }
        /**
         * Records the item number, its name and whether it was flagged as the last of its batch.
         */
        protected void handle(int number, String name, boolean last) { calls.add(number + " " + name + " " + last); }
        protected void finish() { calls.add("finish"); }
    }

    @Test
    void handsQueuedUpdatesOnInBatchesUntilTheQueueStaysEmpty() throws Exception {
        Vector queue = new Vector();
        queue.add(new QueueItem(1, "a"));
        queue.add(new QueueItem(2, "b"));
        Recorder worker = new Recorder("update", queue);
        long start = System.currentTimeMillis();
        // This call runs on the test thread and returns only when the worker is done.
        worker.run();
        // Only the final item of the batch carries last=true, and initialize and finish each run
        // once around the batch.
        assertEquals(List.of("initialize", "1 a false", "2 b true", "finish"), worker.calls);
        // The test expects run to take at least 2000 ms, as the queue must stay empty before the
        // worker returns.
        assertTrue(System.currentTimeMillis() - start >= 2000);

        // With an empty tag and an item waiting, the test expects the worker to do nothing at all.
        Recorder idle = new Recorder("", queue);
        queue.add(new QueueItem(3, "c"));
        idle.run();
        assertEquals(List.of(), idle.calls);
    }

    @Test
    void handsOnTheOtherUpdatesOfABatchWhenOneFails() throws Exception {
        Vector queue = new Vector();
        queue.add(new QueueItem(1, "a"));
        queue.add(new QueueItem(2, "b"));
        Recorder worker = new Recorder("update", queue) {
            protected void handle(int number, String name, boolean last) {
                super.handle(number, name, last);
                // Only item 1 fails, after its call has been recorded.
                if (number == 1)
                    throw new IllegalStateException("offline");
            }
        };
        worker.run();
        // The log matches the success case, so the exception from item 1 stops neither item 2 nor
        // finish.
        assertEquals(List.of("initialize", "1 a false", "2 b true", "finish"), worker.calls);
    }
}
