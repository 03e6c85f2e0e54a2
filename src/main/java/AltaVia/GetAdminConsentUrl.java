package AltaVia;

/**
 * The operation that gives the admin consent URL, as ProcedureRegistry names it for the host that runs it.
 */
public class GetAdminConsentUrl implements ProviderMarker {
}
