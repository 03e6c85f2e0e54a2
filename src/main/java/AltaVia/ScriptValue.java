package AltaVia;

/** A value handed to a script: a map, a list, text or a number. */
public class ScriptValue
{
	private final Object value;

	public ScriptValue(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}
}
