/*
 * Logger that writes to a file whose name is built once, at construction, from a base path and the
 * current date according to a rotation mode. Messages pass when their level is at or below the
 * configured level. Static helpers turn a throwable chain into text laid out like a standard Java
 * stack trace, trimming frames shared with the enclosing trace and stopping at cycles.
 */
package AltaVia;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class RollingFileLogger implements Logger {
   private static String FILE_NAME_PATTERN = "{0}_{1}_{2}_{3}{4}";
   private static String WEEK_NAME_PATTERN = "{0}_Week_{1}{2}";
   private static String SIMPLE_NAME_PATTERN = "{0}_{1}{2}";
   private String path;
   private int level;
   private int rotation;
   private LogWriter logger;

   public RollingFileLogger(String path, int level, int rotation, String logFormat) {
      this.path = path;
      this.level = level;
      this.rotation = rotation;
      // The file name is fixed here, so a running logger keeps writing to the same file after the
      // date moves on.
      this.logger = new LogWriter(LogFileFactory.open(this.buildFileName(), this.level, logFormat), "NO_ID");
   }

   @Override
   public boolean isEnabled(int messageLevel) {
      // A message at level 2 passes a logger set to 3 but not one set to 1.
      return messageLevel <= this.level;
   }

   @Override
   public void log(int messageLevel, String source, String message, Object... args) {
      if (messageLevel <= this.level) {
         this.logger.write(messageLevel, LogCategory.DEFAULT, message, args);
      }

   }

   private String buildFileName() {
      return buildFileName(this.path, this.rotation);
   }

   public static String buildFileName(String path, int rotation) {
      String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
      String fileName = "";
      // A null or empty path yields an empty name.
      if (!StringUtils.isNullOrEmpty(path)) {
         DateInfo date = DateInfo.now();
         int year = date.getYear();
         int month = date.getMonth();
         // Takes DateInfo months as 1 to 12, so 1 maps to "Jan".
         String monthName = months[month - 1];
         int day = date.getDay();
         // The week number comes from the default Calendar, not from DateInfo.
         int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
         File file = new File(path);
         String baseName = "";

         // If the base name cannot be read, the prefix keeps only the directory and separator.
         try {
            baseName = StringUtils.getFileNameWithoutExtension(path);
         } catch (Exception ignored) {
         }

         // The directory comes from the absolute path, so a relative path is resolved against the
         // working directory.
         String prefix = StringUtils.getDirectoryName(file.getAbsolutePath()) + File.separator + baseName;
         String extension = StringUtils.getExtension(path);
         // Rotation 1 and any unlisted value both use year, numeric month and day; 2 uses the
         // week, 3 the short month name; the extension follows the last part directly.
         if (rotation == 1) {
            fileName = StringUtils.format(FILE_NAME_PATTERN, new String[]{prefix + "", "" + year, "" + month, "" + day, extension});
         } else if (rotation == 2) {
            fileName = StringUtils.format(WEEK_NAME_PATTERN, new String[]{prefix, "" + week, extension});
         } else if (rotation == 3) {
            fileName = StringUtils.format(SIMPLE_NAME_PATTERN, new String[]{prefix, monthName, extension});
         } else {
            fileName = StringUtils.format(FILE_NAME_PATTERN, new String[]{prefix + "", "" + year, "" + month, "" + day, extension});
         }
      }

      return fileName;
   }

   public static String stackTraceToString(Throwable error) {
      StringBuilder builder = new StringBuilder();
      appendTrace(builder, error);
      return builder.toString();
   }

   private static void appendTrace(StringBuilder builder, Throwable error) {
      builder.append(error.getMessage()).append(StringUtils.LINE_SEPARATOR);
      // Identity set, so distinct throwables that are equal by equals stay apart; a cause seen
      // before prints a circular marker instead of recursing.
      Set visited = Collections.newSetFromMap(new IdentityHashMap());
      visited.add(error);
      StackTraceElement[] frames = error.getStackTrace() != null ? error.getStackTrace() : new StackTraceElement[0];

      for(StackTraceElement frame : frames) {
         builder.append("\tat " + frame).append(StringUtils.LINE_SEPARATOR);
      }

      Throwable cause = error.getCause();
      if (cause != null) {
         appendCauseTrace(builder, cause, "Caused by: ", frames, visited);
      }

   }

   private static void appendCauseTrace(StringBuilder builder, Throwable error, String prefix, StackTraceElement[] enclosingFrames, Set<Throwable> visited) {
      if (visited.contains(error)) {
         builder.append("\t[CIRCULAR REFERENCE:" + error.getMessage() + "]").append(StringUtils.LINE_SEPARATOR);
      } else {
         visited.add(error);
         StackTraceElement[] frames = error.getStackTrace() != null ? error.getStackTrace() : new StackTraceElement[0];
         int last = frames.length - 1;

         int enclosingLast;
         // Walks both traces from their ends while frames match; a cause with 10 frames whose last
         // 4 equal the enclosing trace's last 4 prints 6 frames, then "... 4 more".
         for(enclosingLast = enclosingFrames.length - 1; last >= 0 && enclosingLast >= 0 && frames[last].equals(enclosingFrames[enclosingLast]); --enclosingLast) {
            --last;
         }

         int framesInCommon = frames.length - 1 - last;
         builder.append(prefix).append(error.getMessage()).append(StringUtils.LINE_SEPARATOR);

         for(int index = 0; index <= last; ++index) {
            builder.append("\tat " + frames[index]).append(StringUtils.LINE_SEPARATOR);
         }

         if (framesInCommon != 0) {
            builder.append("\t... " + framesInCommon + " more").append(StringUtils.LINE_SEPARATOR);
         }

         Throwable cause = error.getCause();
         if (cause != null) {
            appendCauseTrace(builder, cause, "Caused by: ", frames, visited);
         }

      }
   }
}
