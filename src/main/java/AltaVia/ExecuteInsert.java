package AltaVia;

/**
 * The operation that runs an INSERT, as ProcedureRegistry names it for the host that runs it.
 */
public class ExecuteInsert implements ProviderMarker {
}
