package AltaVia;

import java.time.LocalTime;

/**
 * A time of day, as a cursor gives the value of a TIME column.
 */
public final class ZonedTime {
  private final LocalTime time;

  private ZonedTime(LocalTime time) {
    this.time = time;
  }

  public static ZonedTime of(int hour, int minute, int second, int nanos) {
    return new ZonedTime(LocalTime.of(hour, minute, second, nanos));
  }

  /** The time written as HH:mm[:ss[.fraction]] (how SQLite keeps a TIME); null for null. */
  public static ZonedTime parse(String text) {
    return text == null ? null : new ZonedTime(LocalTime.parse(text.trim()));
  }

  /** The time as a JDBC TIME value (to the millisecond). */
  public java.sql.Time toTime() {
    java.sql.Time t = java.sql.Time.valueOf(time.withNano(0));
    t.setTime(t.getTime() + time.getNano() / 1000000);
    return t;
  }

  /** The time as HH:mm:ss, with the fraction of a second when there is one. */
  @Override
  public String toString() {
    return time.toString().length() == 5 ? time + ":00" : time.toString();
  }
}
