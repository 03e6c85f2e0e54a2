/*
 * Checks that buildFileName puts a period marker before the extension (day, week or month, by
 * mode), that log writes only messages enabled for the configured level into the current period's
 * file using the line pattern, and that stackTraceToString renders causes, collapsed shared frames
 * and a cause loop.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Calendar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Log lines in a file named for the day, week or month, and stack traces as text. */
class RollingFileLoggerTest {
    @Test
    void writesToAFileNamedForTheDayWeekOrMonth(@TempDir Path dir) throws Exception {
        LocalDate today = LocalDate.now();
        String base = dir.resolve("app.log").toString(), prefix = dir + File.separator + "app_";
        // Mode 1 joins year, month and day with underscores and no zero padding. Mode 2 uses the
        // Calendar week of the year, and mode 3 an English three-letter month name.
        assertEquals(prefix + today.getYear() + "_" + today.getMonthValue() + "_" + today.getDayOfMonth() + ".log", RollingFileLogger.buildFileName(base, 1));
        assertEquals(prefix + "Week_" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) + ".log", RollingFileLogger.buildFileName(base, 2));
        assertEquals(prefix + new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}[today.getMonthValue() - 1] + ".log",
            RollingFileLogger.buildFileName(base, 3));

        // With pattern {1}|{2}|{4}, the written line shows the level, NO_ID for {2} here, and the
        // message with {0} replaced by x.
        RollingFileLogger logger = new RollingFileLogger(base, 3, 3, "{1}|{2}|{4}");
        assertTrue(logger.isEnabled(3));
        assertFalse(logger.isEnabled(4));
        logger.log(2, "src", "hi {0}", "x");
        // Level 4 is above the configured 3, so nothing of it reaches the file.
        logger.log(4, "src", "too detailed");
        assertEquals("2|NO_ID|hi x" + System.lineSeparator(), Files.readString(Path.of(RollingFileLogger.buildFileName(base, 3))));
    }

    @Test
    void formatsCausesSharedFramesAndCircularCauses() {
        Exception root = new IllegalStateException("root");
        Exception top = new RuntimeException("top", root);
        // root's cause is now top, so the chain loops back on itself.
        root.initCause(top);
        String[] lines = RollingFileLogger.stackTraceToString(top).split(System.lineSeparator());
        assertEquals("top", lines[0]);
        assertTrue(lines[1].startsWith("\tat AltaVia.RollingFileLoggerTest.formatsCausesSharedFramesAndCircularCauses"));
        int cause = java.util.Arrays.asList(lines).indexOf("Caused by: root");
        // After its own first frame, the cause's frames shared with top collapse into one "... N
        // more" line.
        assertTrue(lines[cause + 1].startsWith("\tat AltaVia.RollingFileLoggerTest") && lines[cause + 2].matches("\t\\.\\.\\. \\d+ more"), String.join("\n", lines));
        // The loop ends with a marker naming the repeated throwable's message instead of printing
        // it again.
        assertEquals("\t[CIRCULAR REFERENCE:top]", lines[lines.length - 1]);
    }
}
