package AltaVia;

/**
 * The operation that gives the OAuth authorization URL, as ProcedureRegistry names it for the host that runs it.
 */
public class GetOAuthAuthorizationUrl implements ProviderMarker {
}
