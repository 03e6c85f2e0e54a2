package AltaVia;

/**
 * A null handler that does nothing.
 *
 */
public class NoOpHandler implements EntryHandler
{
	/** Constant instance. */
	public static final NoOpHandler INSTANCE = new NoOpHandler();

	/** Hidden constructor. */
	private NoOpHandler()
	{
		super();
	}

	@Override
	public void handle(Sink sink, byte[] data, Object surrogate, boolean[] flags)
	{
		// No op.
	}

	@Override
	public boolean isEnabled()
	{
		// Reports itself disabled, so callers that check isEnabled may skip calling handle at all.
		return false;
	}
}
