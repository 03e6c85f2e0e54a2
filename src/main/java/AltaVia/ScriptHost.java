package AltaVia;

/**
 * The host that runs this package's scripts. The program that loads the package hands it in; EventQueueWorker
 * passes the queued script events to the runners it gives.
 */
public abstract class ScriptHost
{
	/** The script that gets an "error" event when another event's script fails; none when empty. */
	public static String errorHandlerScript = "";

	/** The host's session, or null while it has none: events then wait. */
	public abstract Object getSession();

	/** A runner for one event of the target (the script's owner), with the host's run options. */
	public abstract ScriptRunner getRunner(Object request, Object response, Object user, Object target, int options);
}
