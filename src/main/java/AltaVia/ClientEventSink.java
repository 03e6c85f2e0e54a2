package AltaVia;

/** The events of the JOSE client: its log messages (MessageSink) and the progress of its work. */
public interface ClientEventSink extends MessageSink
{
	/** Bytes of input processed so far, and the percent that is of the whole. */
	void onProgress(long bytesProcessed, int percentProcessed);
}
