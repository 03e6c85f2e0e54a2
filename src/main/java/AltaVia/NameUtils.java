package AltaVia;

/** Operation names as scripts write them, and qualified table names. */
public final class NameUtils
{
	private NameUtils()
	{
	}

	/** The friendly form of a name without a package (operations are named in any case), or null for a full class name. */
	public static String getFriendlyName(String name)
	{
		return name == null || name.indexOf('.') >= 0 ? null : name.toLowerCase();
	}

	/** catalog.schema.name, leaving out the parts that are null or empty: a key for a table's metadata. */
	public static String qualifiedName(String catalog, String schema, String name)
	{
		return TableName.builder(catalog, schema, name).build().getFullName();
	}
}
