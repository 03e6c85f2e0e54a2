package AltaVia;

/** A malformed or failing [formatter] expression. */
public class FormatException extends ScriptException
{
	public FormatException(String keyword, String message, ScriptElement element)
	{
		super(keyword, message, element);
	}
}
