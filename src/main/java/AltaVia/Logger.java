package AltaVia;

/** Takes log messages; a message is kept when its level is at most the logger's level. */
public interface Logger {
   boolean isEnabled(int messageLevel);

   /** Logs the message, its {n} placeholders filled from args; source names who logs it. */
   void log(int messageLevel, String source, String message, Object... args);

   /** Logs an error (level 1) with the message of its cause. */
   default void error(String message, Throwable cause) {
      log(1, "", message + ": " + StringUtils.getMessage(cause));
   }
}
