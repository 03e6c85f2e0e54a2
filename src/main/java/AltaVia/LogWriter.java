package AltaVia;

/** Writes the log lines of one connection or component to a LogTarget, each marked with the writer's id. */
public class LogWriter {
   private final LogTarget file;
   private final String id;

   public LogWriter(LogTarget file, String id) {
      this.file = file;
      this.id = id;
   }

   /** Writes the message with its {n} placeholders filled from args. */
   public void write(int level, LogCategory category, String message, Object[] args) {
      String[] text = new String[args == null ? 0 : args.length];
      for (int i = 0; i < text.length; i++)
         text[i] = String.valueOf(args[i]);
      file.write(level, id, category, StringUtils.format(message, text));
   }

   public void log(int level, LogCategory category, String message) {
      write(level, category, message, null);
   }

   /** Writes the error's message and stack trace. */
   public void log(int level, LogCategory category, Throwable error) {
      file.write(level, id, category, RollingFileLogger.stackTraceToString(error));
   }
}
