package AltaVia;

import java.io.InterruptedIOException;

/** First handling of the error that ends an operation: a thread that was interrupted keeps its interrupt set. */
final class ErrorHandler {
  private ErrorHandler() {
  }

  static void handle(Exception ex) {
    for (Throwable t = ex; t != null; t = t.getCause()) {
      if (t instanceof InterruptedException || t instanceof InterruptedIOException) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
