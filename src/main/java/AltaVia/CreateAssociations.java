package AltaVia;

/**
 * The operation that creates an association between two records, as ProcedureRegistry names it for the host that runs it.
 */
public class CreateAssociations implements ProviderMarker {
}
