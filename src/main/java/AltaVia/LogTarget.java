package AltaVia;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/**
 * A log file that lines are appended to (UTF-8). A line is written when its level is at most the file's level, laid out
 * by the file's format: {0} time, {1} level, {2} writer id, {3} category, {4} message.
 */
public class LogTarget {
   static final String DEFAULT_FORMAT = "{0} [{1}] [{2}] {3}: {4}";
   private final String path;
   private final int level;
   private final String format;

   LogTarget(String path, int level, String format) {
      this.path = path;
      this.level = level;
      this.format = StringUtils.isNullOrEmpty(format) ? DEFAULT_FORMAT : format;
   }

   public synchronized void write(int messageLevel, String id, LogCategory category, String message) {
      if (messageLevel > level)
         return;
      String line = StringUtils.format(format, LocalDateTime.now().toString(), "" + messageLevel, id, "" + category, message);
      try (Writer out = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
         out.write(line + StringUtils.LINE_SEPARATOR);
      } catch (IOException e) {
         ErrorLog.log(e);
      }
   }
}
