package AltaVia;

/**
 * The operation that lists the associations of a record, as ProcedureRegistry names it for the host that runs it.
 */
public class ListAssociations implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		throw ExceptionFactory.create("The operation {0} is not written yet.", getClass().getSimpleName());
	}
}
