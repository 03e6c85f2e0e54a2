package AltaVia;

/**
 * The operation that reads the options of a pick list, as ProcedureRegistry names it for the host that runs it.
 */
public class PicklistExecuteSearch implements ProviderMarker {
}
