package AltaVia;

/**
 * An operation running in a request, as the request's scope stacks them.
 */
public class StackEntry
{
	private final OperationInfo operation;

	public StackEntry(OperationInfo operation)
	{
		this.operation = operation;
	}

	public OperationInfo getOperation()
	{
		return operation;
	}
}
