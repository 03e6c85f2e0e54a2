package AltaVia;

import java.time.LocalDateTime;

/**
 * Formats timestamp values as text. null stays null, and any other type throws.
 */
class TimestampValueCast implements ValueCast {
  @Override
  public Object formatValue(Object value, AlterOptions settings) throws Exception {
    if (value == null)
      return null;

    String fmt = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    // A non-empty settings.timestampFormat replaces the default. settings must be non-null
    // whenever value is.
    if (!StringUtils.isNullOrEmpty(settings.timestampFormat))
      fmt = settings.timestampFormat;
    if (value instanceof java.sql.Timestamp) {
      return new DateTimeValue((java.sql.Timestamp) value).format(fmt, settings.timeZone);
    } else if (value instanceof DateTimeValue) {
      return ((DateTimeValue) value).format(fmt, settings.timeZone);
    }
    // this might be a java8 supported type like LocalDateTime
    if (value instanceof LocalDateTime) {
      // only ISO supported for now, LocalDateTime does not support timezone info
      return ((LocalDateTime) value).toString();
    }

    throw new MetadataException("TimeStampValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");

  }

}
