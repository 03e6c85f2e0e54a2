package AltaVia;

/**
 * The delimiters of X12 data. The parser reads them from each ISA segment; a listener may change them
 * while the interchange is read. A release character of 0 means none.
 */
class Delimiters
{
	private char elementDelimiter = '*';
	private char segmentDelimiter = '~';
	private char componentDelimiter = ':';
	private char releaseChar = 0;

	public char getElementDelimiter()
	{
		return this.elementDelimiter;
	}

	public void setElementDelimiter(char delimiter)
	{
		this.elementDelimiter = delimiter;
	}

	public char getSegmentDelimiter()
	{
		return this.segmentDelimiter;
	}

	public void setSegmentDelimiter(char delimiter)
	{
		this.segmentDelimiter = delimiter;
	}

	public char getComponentDelimiter()
	{
		return this.componentDelimiter;
	}

	public void setComponentDelimiter(char delimiter)
	{
		this.componentDelimiter = delimiter;
	}

	public char getReleaseChar()
	{
		return this.releaseChar;
	}

	public void setReleaseChar(char releaseChar)
	{
		this.releaseChar = releaseChar;
	}
}
