package AltaVia;

/**
 * The operation that lists the views, as ProcedureRegistry names it for the host that runs it: the relationship views
 * that RelationshipViewBuilder builds when NavigationPropertiesAsViews is set, in the rows the table listing gives.
 */
public class ListViews implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		new Dynamics365Config(writer).loadRelationships();
	}
}
