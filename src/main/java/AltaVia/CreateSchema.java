package AltaVia;

/**
 * The operation that writes the schema file of a table, as ProcedureRegistry names it for the host that runs it.
 */
public class CreateSchema implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		throw ExceptionFactory.create("The operation {0} is not written yet.", getClass().getSimpleName());
	}
}
