package AltaVia;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

/**
 * Turns the values a cursor reads into text, and text into a value of the java.sql.Types type asked for.
 */
public class ValueFormatter {
  /** The formatter that the cursors' own formatters are made from. */
  public static final ValueFormatter DEFAULT = new ValueFormatter();

  /**
   * An Edm value as an OData body writes it: a DateTimeOffset (or v2/v3 DateTime) as yyyy-MM-ddTHH:mm:ssZ in GMT,
   * a Date as yyyy-MM-dd, a TimeOfDay as HH:mm:ss; other types as they are.
   */
  public static String format(String value, String type, AbstractJsonOptions options) throws MetadataException {
    if (!options.isDateType(type) || type.equals("Edm.Time"))
      return value;
    return KeyFormatter.formatKey(type, value, 4.0, "", true, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd", "HH:mm:ss", "", true);
  }

  /** A new formatter that works as this one does. */
  public ValueFormatter create() {
    return new ValueFormatter();
  }

  /** The text of a value: decimals without an exponent, other values as they print; null stays null. */
  public String format(Object value) {
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    return value == null ? null : value.toString();
  }

  /** The value of the text of <code>value</code> as the type; see the method below. */
  public Object convert(Object value, int sqlType, int scale) throws MetadataException {
    return convert(value == null ? null : value.toString(), sqlType, scale, false);
  }

  /**
   * The value of <code>text</code> as the type: Integer, Long, Float, Double, BigDecimal (set to <code>scale</code>
   * digits unless it is negative), Boolean (true/false or 1/0), java.sql.Date, ZonedTime or Timestamp; the text itself
   * for other types.
   *
   * @param gmt true to read a date and time as GMT rather than as this machine's local time
   * @throws MetadataException when the text is no value of the type
   */
  public Object convert(String text, int sqlType, int scale, boolean gmt) throws MetadataException {
    if (text == null) {
      return null;
    }
    String t = text.trim();
    try {
      switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
          if (t.equalsIgnoreCase("true") || t.equals("1") || t.equalsIgnoreCase("false") || t.equals("0")) {
            return t.equalsIgnoreCase("true") || t.equals("1");
          }
          throw new IllegalArgumentException(t);
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
          return Integer.valueOf(t);
        case Types.BIGINT:
          return Long.valueOf(t);
        case Types.REAL:
          return Float.valueOf(t);
        case Types.FLOAT:
        case Types.DOUBLE:
          return Double.valueOf(t);
        case Types.DECIMAL:
        case Types.NUMERIC:
          return scale < 0 ? new BigDecimal(t) : new BigDecimal(t).setScale(scale, RoundingMode.HALF_UP);
        case Types.DATE:
          return java.sql.Date.valueOf(t.length() > 10 ? t.substring(0, 10) : t);
        case Types.TIME:
          LocalTime time = LocalTime.parse(t);
          return ZonedTime.of(time.getHour(), time.getMinute(), time.getSecond(), time.getNano());
        case Types.TIMESTAMP:
          LocalDateTime dt = LocalDateTime.parse(t.length() == 10 ? t + "T00:00" : t.replace(' ', 'T'));
          return gmt ? Timestamp.from(dt.toInstant(ZoneOffset.UTC)) : Timestamp.valueOf(dt);
        default:
          return text;
      }
    } catch (RuntimeException e) {
      throw new MetadataException("ValueFormatter",
          StringUtils.format("The value [{0}] is not a valid {1}.", t, JDBCType.valueOf(sqlType).getName()), e);
    }
  }
}
