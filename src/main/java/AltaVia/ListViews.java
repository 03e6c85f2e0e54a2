package AltaVia;

/**
 * The operation that lists the views, as ProcedureRegistry names it for the host that runs it.
 */
public class ListViews implements ProviderMarker {
}
