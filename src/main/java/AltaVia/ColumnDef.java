package AltaVia;

/**
 * A column an operation takes or gives: its name, the name it is shown under (empty: its name) and its type.
 */
public class ColumnDef
{
	public String name;
	public String alias;
	public String type;

	public ColumnDef(String name, String alias, String type)
	{
		this.name = name;
		this.alias = alias;
		this.type = type;
	}
}
