package AltaVia;

/** An element of an X12 schema. */
public class SchemaElement
{
	public String name;

	public SchemaElement(String name)
	{
		this.name = name;
	}
}
