package AltaVia;

/**
 * The operation that runs a stored procedure, as ProcedureRegistry names it for the host that runs it.
 */
public class ExecProcedure implements ProviderMarker {
}
