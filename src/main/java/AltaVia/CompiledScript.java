package AltaVia;

/** A script compiled to a class (rssbus.<folders>.<name>_rsb), run by a CompiledReader. */
public interface CompiledScript
{
	void run(RequestContext context) throws MetadataException;
}
