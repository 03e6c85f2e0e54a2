package AltaVia;

import java.time.Instant;

/** Time stamps as scripts see them. */
final class TimeUtil
{
	private TimeUtil()
	{
	}

	/** The current time in ISO-8601 form, in UTC ("2024-05-03T10:15:30.123Z"). */
	static String now()
	{
		return Instant.now().toString();
	}
}
