package AltaVia;

import java.math.BigDecimal;

/** Decimal numbers in formula functions: read from text, and written as plain text. */
public final class DecimalUtils
{
	private DecimalUtils()
	{
	}

	/** The number in the text, or the default when it is empty or not a number. */
	public static BigDecimal parseDecimal(String text, BigDecimal defaultValue)
	{
		try {
			return StringUtils.isBlank(text) ? defaultValue : new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The number without exponent or trailing zeros: 10, 7.5. */
	public static String format(BigDecimal value)
	{
		return value.stripTrailingZeros().toPlainString();
	}
}
