package AltaVia;

/**
 * The operation that gives the OAuth authorization URL, as ProcedureRegistry names it for the host that runs it.
 */
public class GetOAuthAuthorizationUrl implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		throw ExceptionFactory.create("The operation {0} is not written yet.", getClass().getSimpleName());
	}
}
