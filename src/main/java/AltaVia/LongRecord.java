package AltaVia;

/**
 * Encapsulates the internal representation of a Long VariantType.
 */
class LongRecord extends VariantRecord
{
	/**
	 * Gets the long value from the record.
	 *
	 * @return the long
	 */
	public long getLongValue()
	{
		// Slot 0 holds the value, slot 1 the empty flag and slot 2 the null status.
		return toLong(getValue(0), 0L);
	}

	/**
	 * Gets the status of a Null value.
	 *
	 * @return the status of Null value
	 */
	public NullStatus getStatus()
	{
		return NullStatus.fromValue(getValue(2));
	}

	/**
	 * Sets a long to record.
	 *
	 * @param value the new long
	 */
	public void setLongValue(long value)
	{
		setValue(fromLong(value), 0);
	}

	/**
	 * Sets a flag to record that will be used to define whether a variant
	 * is empty or null.
	 *
	 * @param isempty true if the variant is empty
	 */
	public void setFlag(boolean isempty)
	{
		setValue(fromBoolean(isempty), 1);
	}

	/**
	 * Initializes a new instance of the <code>LongRecord</code> class.
	 */
	public LongRecord()
	{
		// The type code and flags are set once here. The setters only change slots 0 and 1.
		setType(typeCode(22L));
		setFlags(192);
	}
}
