package AltaVia;

/**
 * The operation that runs a SELECT, as ProcedureRegistry names it for the host that runs it.
 */
public class ExecuteSearch implements ProviderMarker {
}
