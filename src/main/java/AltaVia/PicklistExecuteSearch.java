package AltaVia;

/**
 * The operation that reads the options of a pick list, as ProcedureRegistry names it for the host that runs it.
 */
public class PicklistExecuteSearch implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		throw ExceptionFactory.create("The operation {0} is not written yet.", getClass().getSimpleName());
	}
}
