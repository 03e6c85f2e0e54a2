package AltaVia;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/** Makes the keyword object of a script tag: rsb:, api: and arc: tags name a keyword; other tags have none. */
public final class Validator
{
	private static final Hashtable<String, Class> KEYWORDS = new Hashtable<String, Class>();

	static {
		KEYWORDS.put("restrict", AccessRestriction.class);
		KEYWORDS.put("else", ElseBranch.class);
		KEYWORDS.put("setm", SetCodeElement.class);
		KEYWORDS.put("setc", SetcProvider.class);
		KEYWORDS.put("push", PushKeyword.class);
		KEYWORDS.put("call", CallKeyword.class);
		KEYWORDS.put("set", SetKeyword.class);
		KEYWORDS.put("script", ScriptRoot.class);
	}

	private Validator()
	{
	}

	/** Makes the element's keyword object unless it has one; rsb:info only describes the script and runs nothing. */
	public static void validate(ScriptElement element) throws ScriptException
	{
		String tag = element.tagName;
		int colon = tag.indexOf(':');
		String prefix = colon < 0 ? "" : tag.substring(0, colon);
		String name = tag.substring(colon + 1);
		if (element.handler != null || !(prefix.equals("rsb") || prefix.equals("api") || prefix.equals("arc")) || name.equals("info"))
			return;
		Class type = KEYWORDS.get(name);
		if (type == null)
			throw new ScriptException(tag, "The keyword " + tag + " is not supported.", element);
		try {
			element.handler = type.getConstructor(ScriptElement.class).newInstance(element);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof ScriptException)
				throw (ScriptException) e.getCause();
			throw new ScriptException(tag, StringUtils.getMessage(e.getCause()), element);
		} catch (ReflectiveOperationException e) {
			throw new ScriptException(tag, StringUtils.getMessage(e), element);
		}
	}
}
