package AltaVia;

/**
 * Turns X12 segment text into XML, one XML element per segment, read with the delimiters of the
 * parser that hands them over (setSettings). Format 1 writes a segment's elements as attributes
 * (as X12Parser's PrintXML does); any other format writes them as child elements. Empty elements
 * are left out. Indent is the number of spaces per level, 0 for no line breaks.
 */
class XmlConverter
{
	private Delimiters settings = new Delimiters();
	private String input = "";
	private int format;
	private int indent;
	private String output = "";

	/** Takes the listener and context of a component, as X12Parser does; the converter reports to neither. */
	public XmlConverter(Object listener, Object context)
	{
	}

	public void setSettings(Delimiters settings)
	{
		this.settings = settings;
	}

	public void setInput(String input)
	{
		this.input = input == null ? "" : input;
	}

	public void setFormat(int format)
	{
		this.format = format;
	}

	public void setIndent(int indent)
	{
		this.indent = indent;
	}

	public void convert()
	{
		StringBuilder xml = new StringBuilder();
		String nl = this.indent > 0 ? "\r\n" : "";
		String pad = " ".repeat(this.indent);
		for (String segment : StringUtils.split(this.input, String.valueOf(this.settings.getSegmentDelimiter()), true, true))
		{
			String[] parts = StringUtils.split(segment, this.settings.getElementDelimiter());
			xml.append('<').append(parts[0]);
			StringBuilder children = new StringBuilder();
			for (int i = 1; i < parts.length; i++)
			{
				if (parts[i].length() == 0)
					continue;
				String name = EdiElement.nameOf(parts[0], i);
				if (this.format == 1)
				{
					xml.append(' ').append(name).append("=\"");
					XmlFormatHandler.appendEscaped(parts[i], xml);
					xml.append('"');
				}
				else
				{
					children.append(pad).append('<').append(name).append('>');
					XmlFormatHandler.appendEscaped(parts[i], children);
					children.append("</").append(name).append('>').append(nl);
				}
			}
			if (children.length() == 0)
				xml.append("/>").append(nl);
			else
				xml.append('>').append(nl).append(children).append("</").append(parts[0]).append('>').append(nl);
		}
		this.output = xml.toString();
	}

	public String getOutput()
	{
		return this.output;
	}
}
