package AltaVia;

/** The format handler of the XML output mode: element values lose their padding unless whitespace is preserved. */
class XmlFormatHandler extends FormatHandler
{
	private boolean preserveWhitespace;

	public XmlFormatHandler()
	{
		super(2);
	}

	public void setPreserveWhitespace(boolean preserveWhitespace)
	{
		this.preserveWhitespace = preserveWhitespace;
	}

	@Override
	public String toValue(String text)
	{
		return this.preserveWhitespace ? text : text.trim();
	}

	/** Appends the text with the XML special characters escaped. */
	public static void appendEscaped(String text, StringBuilder out)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
	}
}
