package AltaVia;

/**
 * Base of the procedures that change a table's settings on the service, such as EnableChangeTracking. The host
 * hands the procedure a writer with the "connection" and the inputs of the call; the procedure writes its result
 * row (Success, Message) to it.
 */
public abstract class ActionBase {

	/** Enables change tracking on the table named by the "tableName" input. */
	public abstract void enableChangeTracking(MetadataTableWriter writer) throws MetadataException;

	/** Runs the procedure as an operation (ProviderMarker). */
	public void execute(MetadataTableWriter writer) throws MetadataException {
		enableChangeTracking(writer);
	}

	/** Fails unless the writer was handed an open connection that may change the service's metadata. */
	protected void prepare(MetadataTableWriter writer) throws MetadataException {
		if (!Checks.isValid(writer))
			throw ExceptionFactory.create("The operation {0} was not handed a connection.", getName());
		((Connection2) writer.getObject("connection")).requireOperation("update", getName());
	}

	/** The name of the procedure. */
	public abstract String getName();
}
