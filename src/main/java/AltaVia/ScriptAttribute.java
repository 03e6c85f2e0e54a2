package AltaVia;

/** An attribute of a script tag, with its value as written (formatters not evaluated). */
public class ScriptAttribute
{
	private final String name;
	private final String value;

	public ScriptAttribute(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
