package AltaVia;

import java.time.LocalDate;

/**
 * A date without a time of day, as a cursor gives the value of a DATE column.
 */
public final class DateValue implements Comparable<DateValue> {
    private final LocalDate date;

    private DateValue(LocalDate date) {
        this.date = date;
    }

    public static DateValue valueOf(java.sql.Date date) {
        return new DateValue(date.toLocalDate());
    }

    @Override
    public int compareTo(DateValue other) {
        return date.compareTo(other.date);
    }

    /** The date as yyyy-MM-dd. */
    @Override
    public String toString() {
        return date.toString();
    }
}
