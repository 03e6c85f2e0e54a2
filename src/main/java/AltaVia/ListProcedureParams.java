package AltaVia;

/**
 * The operation that lists the parameters of a stored procedure, as ProcedureRegistry names it for the host that runs it.
 */
public class ListProcedureParams implements ProviderMarker {
}
