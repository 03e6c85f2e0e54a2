package AltaVia;

import java.util.Map;
import java.util.TreeMap;

/** A named item of a script: attributes (names matched in any case) and their text values. */
public class DataRow
{
	private String name;
	private final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public DataRow()
	{
	}

	public DataRow(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** The value of the attribute, or null when it has none. */
	public String getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, String value)
	{
		attributes.put(name, value);
	}

	/** The attribute names, in order. */
	public String[] getNames()
	{
		return attributes.keySet().toArray(new String[0]);
	}

	/** Adds the other row's attributes, replacing those of the same name. */
	public void append(DataRow other)
	{
		if (other != null)
			attributes.putAll(other.attributes);
	}

	/** Makes this row a copy of the other: its attributes, and its name too when withName. */
	public void copyFrom(DataRow other, boolean withName)
	{
		attributes.clear();
		append(other);
		if (withName)
			name = other.name;
	}

	public static DataRow copyOf(DataRow row, boolean withName)
	{
		DataRow copy = new DataRow();
		copy.copyFrom(row, withName);
		return copy;
	}
}
