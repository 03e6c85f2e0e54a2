package AltaVia;

/**
 * The operation that gets an OAuth access token, as ProcedureRegistry names it for the host that runs it.
 */
public class GetOAuthAccessToken implements ProviderMarker {
}
