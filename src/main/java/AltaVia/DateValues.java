package AltaVia;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads the evaluator's values as calendar dates.
 */
public final class DateValues {

    private DateValues() {
    }

    /**
     * The date of a date or time value, or of text that starts with <code>yyyy-MM-dd</code> (the converter makes
     * other values text).
     * @throws MetadataException when the value is not a date.
     */
    public static DateInfo toDate(Object value, ValueConverter converter) throws MetadataException {
        LocalDate date;
        if (value instanceof java.sql.Date) {
            date = ((java.sql.Date) value).toLocalDate();
        } else if (value instanceof Timestamp) {
            date = ((Timestamp) value).toLocalDateTime().toLocalDate();
        } else if (value instanceof Date) {
            date = ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        } else if (value instanceof LocalDate) {
            date = (LocalDate) value;
        } else if (value instanceof LocalDateTime) {
            date = ((LocalDateTime) value).toLocalDate();
        } else {
            String text = String.valueOf(converter.convert(value)).trim();
            try {
                date = LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
            } catch (DateTimeParseException e) {
                throw new MetadataException("Date", Messages.format("The value {0} is not a date.", text));
            }
        }
        return DateInfo.of(date);
    }
}
