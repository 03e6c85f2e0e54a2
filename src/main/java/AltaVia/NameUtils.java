package AltaVia;

/** Operation names as scripts write them, and qualified table names. */
public final class NameUtils
{
	private NameUtils()
	{
	}

	/**
	 * The friendly form of a name without a package (operations are named in any case): a script's "prefixOperation"
	 * names the operation of the prefix's operations ("dynamics365adoListTables" is "dynamics365adoops.listtables");
	 * null for a full class name.
	 */
	public static String getFriendlyName(String name)
	{
		if (name == null || name.indexOf('.') >= 0)
			return null;
		int i = 0;
		while (i < name.length() && !Character.isUpperCase(name.charAt(i)))
			i++;
		return (i == 0 || i == name.length() ? name : name.substring(0, i) + "ops." + name.substring(i)).toLowerCase();
	}

	/** catalog.schema.name, leaving out the parts that are null or empty: a key for a table's metadata. */
	public static String qualifiedName(String catalog, String schema, String name)
	{
		return TableName.builder(catalog, schema, name).build().getFullName();
	}
}
