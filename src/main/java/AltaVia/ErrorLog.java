package AltaVia;

/** Where a worker puts an error it cannot hand on: written, with its stack trace, to standard error. */
final class ErrorLog {
   private ErrorLog() {
   }

   static void log(Throwable error) {
      System.err.print(RollingFileLogger.stackTraceToString(error));
   }
}
