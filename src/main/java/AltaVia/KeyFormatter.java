package AltaVia;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes a key value as the literal of an OData entity URL, such as accounts(<i>literal</i>): a GUID bare, text in
 * single quotes (a quote doubled), numbers and booleans bare, dates in the given formats; OData before 4.0 marks
 * GUIDs (guid'...'), dates (datetime'...'), longs (L) and decimals (M).
 */
public final class KeyFormatter {
	private KeyFormatter() {
	}

	/**
	 * @param prefix written before the literal, such as "name=" for one part of a composite key
	 * @param convertToGMT dates are written in GMT, else in the local time zone
	 * @param single false when the value is a key predicate already (Name='x',Other=1), which is written as it is
	 */
	public static String formatKey(String keyType, String keyValue, double version, String prefix, boolean convertToGMT,
			String dateTimeFormat, String dateFormat, String timeFormat, String suffix, boolean single) throws MetadataException {
		if (keyValue == null)
			throw ExceptionFactory.create("A key value of type {0} is missing.", keyType);
		if (!single)
			return prefix + keyValue + suffix;
		String type = StringUtils.defaultIfEmpty(keyType, "Edm.String");
		String literal;
		switch (type) {
			case "Edm.Guid":
				literal = version < 4 ? "guid'" + keyValue + "'" : keyValue;
				break;
			case "Edm.Int64":
				literal = version < 4 ? keyValue + "L" : keyValue;
				break;
			case "Edm.Decimal":
				literal = version < 4 ? keyValue + "M" : keyValue;
				break;
			case "Edm.Byte": case "Edm.SByte": case "Edm.Int16": case "Edm.Int32": case "Edm.Double": case "Edm.Single": case "Edm.Boolean":
				literal = keyValue;
				break;
			case "Edm.DateTime": case "Edm.DateTimeOffset":
				literal = formatDate(keyValue, dateTimeFormat, convertToGMT);
				literal = version < 4 ? "datetime'" + literal + "'" : literal;
				break;
			case "Edm.Date":
				literal = formatDate(keyValue, dateFormat, convertToGMT);
				break;
			case "Edm.TimeOfDay":
				literal = formatDate(keyValue, timeFormat, convertToGMT);
				break;
			default:
				literal = "'" + keyValue.replace("'", "''") + "'";
		}
		return prefix + literal + suffix;
	}

	/** The date (ISO 8601, with or without an offset; without one it is GMT) in the format. */
	static String formatDate(String value, String format, boolean gmt) throws MetadataException {
		Date date;
		try {
			date = Date.from(OffsetDateTime.parse(value.matches(".*(Z|[+-]\\d\\d:\\d\\d)$") ? value
					: value.length() == 10 ? value + "T00:00:00Z" : value + "Z").toInstant());
		} catch (DateTimeParseException e) {
			throw ExceptionFactory.create("The key value [{0}] is not a date.", value);
		}
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(gmt ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
		return formatter.format(date);
	}
}
