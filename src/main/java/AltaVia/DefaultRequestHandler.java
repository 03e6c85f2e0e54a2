package AltaVia;

/**
 * The operation that runs a DELETE, as ProcedureRegistry names it for the host that runs it.
 */
public class DefaultRequestHandler implements ProviderMarker {
}
