package AltaVia;

/** The keyword object of a script tag: runs the tag in a context. */
public interface ExecutableStatement
{
	void process(RequestContext context) throws MetadataException;
}
