package AltaVia;

import java.util.Hashtable;

/**
 * Finds the class behind an operation, formatter or compiled script name: the names registered (any case; the
 * provider's operations of ProcedureRegistry among them),
 * else a class of that full name. Kinds: 1 operation or function, 2 formatter, 3 item formatter,
 * 4 feed formatter, 5 compiled script.
 */
public class ValueResolver
{
	private final Hashtable<String, Class> classes = new Hashtable<String, Class>();

	public ValueResolver()
	{
		register("rssbus.formatters.toupper", ToUpperFormatter.class);
		register("rssbus.formatters.ceiling", CeilingFunction.class);
		register("rssbus.formatters.exp", ExpFunction.class);
		register("rssbus.formatters.max", MaxAggregate.class);
		register("rssbus.formatters.string", StringFunction.class);
		for (java.util.Map.Entry<String, Class> operation : ProcedureRegistry.REGISTRY.entrySet())
			register(operation.getKey(), operation.getValue());
	}

	public void register(String name, Class type)
	{
		classes.put(name.toLowerCase(), type);
	}

	/** The class of that name and kind, or null when there is none. */
	public ClassRef resolve(String name, int kind)
	{
		Class type = classes.get(name.toLowerCase());
		try {
			if (type == null)
				type = Class.forName(name);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
		return kind == 1 || requiredType(kind).isAssignableFrom(type) ? new ClassRef(type) : null;
	}

	private static Class requiredType(int kind)
	{
		return kind == 2 ? Formatter.class : kind == 3 ? ItemFormatter.class : kind == 4 ? FeedFormatter.class : CompiledScript.class;
	}
}
