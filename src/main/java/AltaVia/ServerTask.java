package AltaVia;

/**
 * A piece of work the remoting server does for one session, such as sending a result.
 */
abstract class ServerTask
{
	protected final ServerSession session;

	protected ServerTask(ServerSession session)
	{
		this.session = session;
	}

	public abstract void execute() throws RuntimeException;

	/** The rows the task has sent. */
	public abstract long getRowsWritten();
}
