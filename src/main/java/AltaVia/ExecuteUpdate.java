package AltaVia;

/**
 * The operation that runs an UPDATE, as ProcedureRegistry names it for the host that runs it.
 */
public class ExecuteUpdate implements ProviderMarker {
}
