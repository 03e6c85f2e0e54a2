package AltaVia;

/** A transaction set of an X12 schema, such as 850; its segments are those of its schema. */
public class SchemaTransactionSet
{
	public String name;
	public SchemaMap schema;

	public SchemaTransactionSet(String name, SchemaMap schema)
	{
		this.name = name;
		this.schema = schema;
	}
}
