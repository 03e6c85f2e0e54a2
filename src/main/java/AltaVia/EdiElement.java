package AltaVia;

/**
 * One element of an X12 segment: its name (the segment tag and position, as BEG03, unless the schema
 * names it), its text as it stands in the data, its value (release characters taken out) and where
 * the text starts in the data.
 */
class EdiElement implements Attribute
{
	private final String name;
	private final String text;
	private final String value;
	private final int offset;

	public EdiElement(String name, String text, String value, int offset)
	{
		this.name = name;
		this.text = text;
		this.value = value;
		this.offset = offset;
	}

	public String getName()
	{
		return this.name;
	}

	public String getText()
	{
		return this.text;
	}

	@Override
	public String getValue()
	{
		return this.value;
	}

	/** The name of the element at pos (from 1) of a segment that no schema describes, as BEG03. */
	public static String nameOf(String tag, int pos)
	{
		return String.format("%s%02d", tag, pos);
	}

	public int getOffset()
	{
		return this.offset;
	}
}
