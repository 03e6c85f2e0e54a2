package AltaVia;

/**
 * The operation that gets an OAuth access token, as ProcedureRegistry names it for the host that runs it.
 */
public class GetOAuthAccessToken implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		throw ExceptionFactory.create("The operation {0} is not written yet.", getClass().getSimpleName());
	}
}
