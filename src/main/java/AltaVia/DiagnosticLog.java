package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * The diagnostics of the query planner: the traced messages, each with its severity.
 */
public class DiagnosticLog {

    private final List<String> entries = new ArrayList<String>();

    /** Records the message when it is traced (visible). */
    public void report(TraceMessage message, Severity severity) {
        if (message.isVisible()) {
            entries.add(severity + ": " + message.getText());
        }
    }

    /** The recorded messages, as <code>SEVERITY: text</code>. */
    public List<String> getEntries() {
        return entries;
    }
}
