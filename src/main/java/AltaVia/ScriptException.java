package AltaVia;

/** An error in a script, raised by the keyword named as its code; the message gives the line of the tag. */
public class ScriptException extends MetadataException
{
	public ScriptException(String keyword, String message, ScriptElement element)
	{
		super(keyword, element == null || element.line == 0 ? message : message + " (line " + element.line + ")");
	}
}
