package AltaVia;

/**
 * Base of the operations parsed from a statement's tokens: each is parsed within a context, takes a visitor and
 * can be copied.
 */
public abstract class Operation implements Cloneable
{
	/** What the operation is parsed within, or null. */
	protected final SqlContext context;

	protected Operation(SqlContext context)
	{
		this.context = context;
	}

	public abstract void accept(OperationVisitor visitor) throws Exception;

	@Override
	public abstract Object clone();

	/** Takes over the state of the other operation; a subclass adds its own. */
	protected void copyFrom(Operation other)
	{
	}
}
