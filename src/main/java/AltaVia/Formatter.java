package AltaVia;

/** A formatter of [attr | name(args)] expressions: turns the value into another. */
public interface Formatter
{
	String format(String value, String[] args, RequestContext context) throws MetadataException;
}
