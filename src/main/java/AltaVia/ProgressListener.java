package AltaVia;

/**
 * Receives a component's reports (errors and progress) as a code and a message.
 */
public interface ProgressListener {
   void report(int code, String message);
}
