package AltaVia;

/** Takes the rows a script pushes. */
public interface RowHandler
{
	void handle(RequestContext context, DataRow row) throws MetadataException;
}
