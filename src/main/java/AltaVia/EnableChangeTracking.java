package AltaVia;

/**
 * The operation that enables change tracking on a table, as ProcedureRegistry names it for the host that runs it.
 */
public class EnableChangeTracking implements ProviderMarker {
}
