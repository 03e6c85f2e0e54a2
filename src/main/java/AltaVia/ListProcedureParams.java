package AltaVia;

/**
 * The operation that lists the parameters of a stored procedure, as ProcedureRegistry names it for the host that runs it.
 */
public class ListProcedureParams implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		throw ExceptionFactory.create("The operation {0} is not written yet.", getClass().getSimpleName());
	}
}
