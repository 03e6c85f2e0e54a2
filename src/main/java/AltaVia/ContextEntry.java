package AltaVia;

/** A named value kept in a query context. */
public class ContextEntry
{
	public final String name;
	public final Object value;
	public final QueryContext context;

	public ContextEntry(String name, Object value, QueryContext context)
	{
		this.name = name;
		this.value = value;
		this.context = context;
	}
}
