package AltaVia;

/** Something a script context can run, handing the rows it makes to the context's row handler. */
public interface ExecutableSource
{
	/** Runs in the context; mergeStreams writes to the context's own output and error streams. */
	void execute(RequestContext context, boolean mergeStreams) throws MetadataException;
}
