package AltaVia;

/**
 * The operation that tests the connection, as ProcedureRegistry names it for the host that runs it.
 */
public class TestConnection implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		throw ExceptionFactory.create("The operation {0} is not written yet.", getClass().getSimpleName());
	}
}
