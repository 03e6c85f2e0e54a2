package AltaVia;

import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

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

    /**
     * The time an ISO text gives: a date (its midnight), or a date and time, with a 'T' or a space between them; a
     * time without an offset is one of this machine's zone.
     * @throws MetadataException when the text is not a date.
     */
    public static DateTimeValue parse(String text) throws MetadataException {
        String iso = String.valueOf(text).trim().replace(' ', 'T');
        try {
            if (iso.length() <= 10) {
                return new DateTimeValue(Timestamp.valueOf(LocalDate.parse(iso).atStartOfDay()));
            }
            TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(iso);
            return new DateTimeValue(t.isSupported(ChronoField.OFFSET_SECONDS) ? Timestamp.from(OffsetDateTime.from(t).toInstant())
                    : Timestamp.valueOf(LocalDateTime.from(t)));
        } catch (DateTimeException e) {
            throw new MetadataException("Date", Messages.format("The value {0} is not a date.", text));
        }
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
