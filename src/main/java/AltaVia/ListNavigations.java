package AltaVia;

/**
 * The operation that lists the navigation properties of a table, as ProcedureRegistry names it for the host that runs it.
 */
public class ListNavigations implements ProviderMarker {
}
