/*
 * Queries the Dynamics 365 EntityDefinitions endpoint and writes one table-metadata row for each
 * entity the settings do not exclude. fetchTables builds the request URL, which also stores
 * basePath, registers this lister as the JSON parser's consumer for the "/json/value" array, and
 * runs the request. visit(EntityInfo) fills the shared row writer's properties and writes the row.
 * The attribute and relationship callbacks do nothing.
 */
package AltaVia;

/**
 * Lists all available MS Dynamics 365 entities (tables) using the EntityDefinitions service.
 */
public class DynamicsTableLister implements ElementVisitor {
    private MetadataTableWriter connection;
    private FetchSettings settings;
    private String basePath;
    private ColumnPostProcessor filter;
    /**
     * Reused for every entity's href; visit empties it first.
     */
    private StringBuilder pathBuilder = new StringBuilder();

    public  DynamicsTableLister(FetchSettings settings) {
        this.settings = settings;
        this.connection = settings.getTableWriter();
        this.filter = settings.getSchemaFilter();
    }

    public void fetchTables() throws MetadataException {
        // With an invalid writer nothing is requested and no rows are written.
        if ( !Checks.isValid( connection ) )
            return;

        // parse the "value" array of the JSON response and visit each entity definition
        Dynamics365MetadataParser parser = new Dynamics365MetadataParser(connection, null);
        parser.setConsumer(this);
        parser.setCollecting( true );
        parser.start( "/json/value" );
        String mediaType = "application/json";

        // buildUrl runs here, before the request executes, so basePath is set before visit reads
        // it.
        HttpRequest req = EdmTypeUtils.createMetadata(
                (Connection2)connection.getObject( "connection" ), settings.getAuthorizationHeader(), mediaType, buildUrl() );

        JsonMapper jm = new JsonMapper( req, parser );
        jm.execute();
    }

    public String buildUrl() throws MetadataException {
        // Stored as a side effect because visit prefixes every table href with it.
        basePath = settings.buildRequestUrl();

        StringBuilder url = new StringBuilder();
        url.append(basePath)
                .append("EntityDefinitions?$select=SchemaName,EntitySetName,LogicalName,IsCustomEntity,Description");
        // With change tracking on and the filter IsCustomEntity eq true, the query ends in
        // Description,ChangeTrackingEnabled&$filter=IsCustomEntity eq true; the filter text is
        // appended as given.
        if (settings.isChangeTrackingEnabled()) {
            url.append(",ChangeTrackingEnabled");
        }
        // optional $filter expression
        String filterString = settings.getEntityTypeFilter();
        if (!StringUtils.isNullOrEmpty(filterString))
            url.append("&$filter=").append(filterString);

        return url.toString();
    }

    @Override
    public void visit(EntityInfo entity) throws MetadataException {
        pathBuilder.setLength(0);
        String tableName = entity.entitySetName;

        String schemaName = entity.schemaName;
        // Excluded entities return before any property is set or any row is written.
        if (settings.isExcluded(tableName,schemaName))
            return;

        pathBuilder.append(basePath).append(tableName);

        // The schema name, not the entity set name, becomes the table name; the entity set name
        // goes into the href and other:entitysetname.
        connection.setProperty("TableName", schemaName);
        connection.setProperty("other:TableRealName", schemaName);
        connection.setProperty("other:TableHref", pathBuilder.toString());
        connection.setProperty("other:TableKind", "EntitySet");
        connection.setProperty("TableType", "TABLE");
        connection.setProperty("other:ContentType", "JSON");

        connection.setProperty("Description", entity.description);
        connection.setProperty("other:supportschangetracking", entity.changeTrackingEnabled);

        connection.setProperty("other:entitysetname", tableName);

        connection.setProperty("other:schemanamespace", "Microsoft.Dynamics.CRM");
        connection.setProperty("other:entityname", schemaName.toLowerCase());
        connection.setProperty("other:logicalname", entity.logicalName);

        connection.setProperty("IsInsertable", "true");
        connection.setProperty("IsDeletable", "true");
        connection.setProperty("IsUpdateable", "true");
        // Custom entities are reported as non-standard tables.
        connection.setProperty("IsStandardTable", entity.isCustomEntity? "false" : "true");

        // The optional schema post-processor runs on the completed row just before it is written.
        if ( filter != null )
            filter.process( connection, connection.getCurrentRow() );

        connection.writeRow();
    }

    @Override
    public void visit(AttributeMetadata element) throws MetadataException {
    }

    @Override
    public void visit(RelationshipInfo r) throws MetadataException {
    }
}
