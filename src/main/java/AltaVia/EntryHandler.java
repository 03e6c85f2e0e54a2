package AltaVia;

/** Handles one entry's data into a sink; a disabled handler is skipped. */
public interface EntryHandler
{
	void handle(Sink sink, byte[] data, Object surrogate, boolean[] flags);

	boolean isEnabled();
}
