package AltaVia;

/** Operation names as scripts write them. */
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
}
