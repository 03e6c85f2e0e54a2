package AltaVia;

/** Runs one script, of whatever form it is kept in, in a context. */
public abstract class DataReader
{
	/** The parsed script; null for a form that has none (compiled scripts, templates). */
	public abstract ScriptRoot getScript();

	public abstract void run(RequestContext context) throws MetadataException;
}
