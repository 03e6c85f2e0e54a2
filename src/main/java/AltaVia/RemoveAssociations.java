package AltaVia;

/**
 * The operation that removes an association between two records, as ProcedureRegistry names it for the host that runs it.
 */
public class RemoveAssociations implements ProviderMarker {
}
