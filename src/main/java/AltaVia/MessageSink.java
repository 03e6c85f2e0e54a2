/*
 * Callback interface receiving message text with an integer severity.
 */
package AltaVia;

public interface MessageSink {
    public void onMessage(int severity, String message);
}
