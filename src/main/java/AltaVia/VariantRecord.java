package AltaVia;

/**
 * The internal representation of a variant: its type code, flags and value slots.
 */
abstract class VariantRecord
{
	private final Object[] slots = new Object[3];
	private Object type;
	private int flags;

	protected Object getValue(int slot)
	{
		return slots[slot];
	}

	protected void setValue(Object value, int slot)
	{
		slots[slot] = value;
	}

	protected void setType(Object type)
	{
		this.type = type;
	}

	protected void setFlags(int flags)
	{
		this.flags = flags;
	}

	protected static Object typeCode(long code)
	{
		return Long.valueOf(code);
	}

	protected static Object fromLong(long value)
	{
		return Long.valueOf(value);
	}

	protected static Object fromBoolean(boolean value)
	{
		return Boolean.valueOf(value);
	}

	/** The slot value as a long; <code>def</code> when it holds no number. */
	protected static long toLong(Object value, long def)
	{
		return value instanceof Number ? ((Number) value).longValue() : def;
	}
}
