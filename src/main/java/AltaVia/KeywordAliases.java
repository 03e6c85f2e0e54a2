package AltaVia;

/** The names one keyword goes by: its plain name and its rsb:, api: and arc: forms. */
public class KeywordAliases
{
	private final String[] names;

	public KeywordAliases(String... names)
	{
		this.names = names;
	}

	/** The name the element uses, or the rsb: form when it uses none of them. */
	public String resolve(ScriptElement element)
	{
		for (String name : names)
			if (element != null && name.equalsIgnoreCase(element.tagName))
				return element.tagName;
		return names.length > 1 ? names[1] : names[0];
	}
}
