package AltaVia;

/** Reads the numbers that formula functions take. */
public final class NumberParser
{
	private NumberParser()
	{
	}

	/** Reads the number into value[0]; false when the text is not a number. */
	public static boolean tryParse(String text, double[] value)
	{
		try {
			value[0] = Double.parseDouble(text.trim());
			return true;
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}

	public static void reportInvalid(String function, String value) throws MetadataException
	{
		throw new MetadataException(function, "The value '" + value + "' is not a valid number.");
	}
}
