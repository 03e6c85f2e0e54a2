package AltaVia;

/** The HTTP request the current thread serves, which the host sets around a script run; none outside one. */
public final class RequestSegments
{
	private static final ThreadLocal<RequestSegment> CURRENT = new ThreadLocal<RequestSegment>();

	private RequestSegments()
	{
	}

	public static RequestSegment current()
	{
		return CURRENT.get();
	}

	/** Sets the request of the current thread; null when it is served. */
	public static void set(RequestSegment segment)
	{
		if (segment == null)
			CURRENT.remove();
		else
			CURRENT.set(segment);
	}
}
