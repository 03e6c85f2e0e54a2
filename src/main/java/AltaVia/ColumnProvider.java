package AltaVia;

/**
 * What chooses the columns of a request's result from the request's settings.
 */
public interface ColumnProvider
{
	void readConfig(RequestContext context) throws MetadataException;
}
