package AltaVia;

/**
 * Whether a variant that holds no value is empty or null.
 */
enum NullStatus
{
	NONE, EMPTY, NULL;

	/** The status a record's flag slot stands for: true is empty, false is null, no flag is none. */
	static NullStatus fromValue(Object flag)
	{
		return flag == null ? NONE : Boolean.TRUE.equals(flag) ? EMPTY : NULL;
	}
}
