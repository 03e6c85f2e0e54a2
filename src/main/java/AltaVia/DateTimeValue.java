package AltaVia;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * A point in time, formatted by a .NET-style pattern: <code>f</code>s are fractions of a second and
 * <code>zzz</code> is the offset from UTC (<code>+00:00</code>); the other letters are those of
 * java.time.format.DateTimeFormatter.
 */
public class DateTimeValue implements Comparable<DateTimeValue> {

    private final Timestamp timestamp;

    public DateTimeValue(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(DateTimeValue other) {
        return timestamp.compareTo(other.timestamp);
    }

    /**
     * @param timeZone the zone id to show the time in; this machine's zone when null or empty.
     */
    public String format(String pattern, String timeZone) {
        ZoneId zone = timeZone == null || timeZone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(timeZone);
        return DateTimeFormatter.ofPattern(toJavaPattern(pattern)).format(timestamp.toInstant().atZone(zone));
    }

    private static String toJavaPattern(String pattern) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            quoted ^= c == '\'';
            int run = 1;
            while (!quoted && (c == 'f' || c == 'z') && i + run < pattern.length() && pattern.charAt(i + run) == c) {
                run++;
            }
            if (quoted || c != 'f' && c != 'z') {
                out.append(c);
            } else {
                out.append(c == 'f' ? "S".repeat(run) : run >= 3 ? "xxx" : "x");
                i += run - 1;
            }
        }
        return out.toString();
    }
}
