package AltaVia;

/**
 * The operation that writes the schema file of a table, as ProcedureRegistry names it for the host that runs it.
 */
public class CreateSchema implements ProviderMarker {
}
