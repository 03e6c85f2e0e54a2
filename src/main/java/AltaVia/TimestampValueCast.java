package AltaVia;

import java.time.LocalDateTime;

class TimestampValueCast implements ValueCast {
  @Override
  public Object formatValue(Object tempVal, AlterOptions settings) throws Exception {
    if (tempVal == null)
      return null;

    String fmt = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    if (!StringUtils.isNullOrEmpty(settings.timestampFormat))
      fmt = settings.timestampFormat;
    if (tempVal instanceof java.sql.Timestamp) {
      return new DateTimeValue((java.sql.Timestamp) tempVal).format(fmt, settings.timeZone);
    } else if (tempVal instanceof DateTimeValue) {
      return ((DateTimeValue) tempVal).format(fmt, settings.timeZone);
    }
    // this might be a java8 supported type like LocalDateTime
    if (tempVal instanceof LocalDateTime) {
      // only ISO supported for now, LocalDateTime does not support timezone info
      return ((LocalDateTime) tempVal).toString();
    }

    throw new MetadataException("TimeStampValueCast", "The column type() is not the same as the object type(" + tempVal.getClass().getName() + ")");

  }

}
