package AltaVia;

/**
 * The operation that lists the navigation properties of a table, as ProcedureRegistry names it for the host that runs it:
 * the Name and AssociatedTable of each navigation column that EntityMetadataFetcher writes for the table named by the
 * "TableName" input (a name that must be given), from the relationships it reads with IncludeNavigationProperties.
 */
public class ListNavigations implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		String table = Checks.tableName((Connection2) writer.getObject("connection"), Checks.requireInput(writer, "TableName"));
		MetadataTableWriter columns = new MetadataTableWriter(java.util.Map.of("connection", writer.getObject("connection")));
		new EntityMetadataFetcher(new Dynamics365Config(columns) {
			@Override
			public boolean includeNavigationProperties() {
				return true;
			}
		}).fetchEntities();
		for (ColumnProperties column : columns.getRows()) {
			if (StringUtils.equalsIgnoreCase(column.get("TableName"), table) && StringUtils.toBoolean(column.get("other:isnavigation"), false)) {
				writer.setProperty("Name", column.get("other:internalcolumnname"));
				writer.setProperty("AssociatedTable", column.get("other:navgationreftable"));
				writer.writeRow();
			}
		}
	}
}
