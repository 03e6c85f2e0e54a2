package AltaVia;

/** The toupper formatter: the value in upper case. */
public class ToUpperFormatter implements Formatter
{
	@Override
	public String format(String value, String[] args, RequestContext context)
	{
		return value == null ? null : value.toUpperCase();
	}
}
