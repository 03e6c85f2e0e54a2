package AltaVia;

import java.io.File;

/** Opens log files: the folder of the file is made when it is missing. */
public final class LogFileFactory {
   private LogFileFactory() {
   }

   /** The log file at path, written at level and below, lines laid out by format (LogTarget's default when empty). */
   public static LogTarget open(String path, int level, String format) {
      File folder = new File(path).getAbsoluteFile().getParentFile();
      if (folder != null)
         folder.mkdirs();
      return new LogTarget(path, level, format);
   }
}
