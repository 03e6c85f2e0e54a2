package AltaVia;

/**
 * The operation that tests the connection, as ProcedureRegistry names it for the host that runs it.
 */
public class TestConnection implements ProviderMarker {
}
