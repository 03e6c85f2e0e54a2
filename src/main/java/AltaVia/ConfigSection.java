package AltaVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of a request (odata:select, priv:columninfo, _opname...), names matched in any case; a called
 * request's section falls back to its caller's.
 */
public class ConfigSection
{
	private final ConfigSection parent;
	private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public ConfigSection(ConfigSection parent)
	{
		this.parent = parent;
	}

	public void set(String name, String value)
	{
		values.put(name, value);
	}

	/** The value of the setting, the caller's if this section has none; null when neither has one. */
	public String get(String name)
	{
		return getValue(name, true);
	}

	/** The value of the setting; when inherited, the caller's value if this section has none. */
	public String getValue(String name, boolean inherited)
	{
		String value = values.get(name);
		return value == null && inherited && parent != null ? parent.getValue(name, true) : value;
	}
}
