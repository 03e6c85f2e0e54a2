/*
 * Holds one string, set at construction and never changed.
 */
package AltaVia;

/** The text StringUtils.convert makes. */
public class FormattedText
{
	private final String text;

	public FormattedText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
