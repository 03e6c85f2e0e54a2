/*
 * Decides whether a query should run as a single bulk operation instead of OData batch requests.
 * It returns a built statement when it should, and null when the caller should fall back.
 * resolveBulkOperation reads the CUDMode property and maps the query kind to an operation name. It
 * rejects updates and deletes with no criteria, then asks the message-filter lookup whether the
 * table supports the operation. In BULK mode an unsupported case throws; in AUTO mode it returns
 * null.
 */
package AltaVia;

/**
 * Resolves if a statement can be issued using Batch OData requests or bulk operation.
 * When CUDMode=Auto, this will select the best option.
 */
public class BulkOperationResolver {

    public static ProviderMarker resolveBulkOperation(MetadataTableWriter context,
            FetchSettings fetchSettings) throws MetadataException
    {
        Connection2 connection = (Connection2) context.getObject("connection");
        // An empty or missing CUDMode counts as BATCH, which is not in the accepted set, so by
        // default no bulk operation is resolved.
        String cudMode = StringUtils.defaultIfEmpty(connection.getProperty("CUDMode"), "BATCH");
        if(!StringUtils.contains(new String[]{"AUTO", "BULK"}, cudMode, true))
            return null;

        QueryText query = (QueryText) context.getObject("query");
        String odataBulkOperationName = getOperationName(query.getKind());
        // no supported operation
        if(odataBulkOperationName == null)
            return null;
        
        // An UPDATE or DELETE with empty criteria returns null here, so a statement without a
        // filter is never sent as a bulk operation.
        if( ((query.getKind() == QueryKind.UPDATE || query.getKind() == QueryKind.DELETE) && StringUtils.isNullOrEmpty(Checks.getCriteria(query.getStatement()))))
            return null;

        //delete is only supported on elastic tables
        if(query.getKind() == QueryKind.DELETE && !isElasticTable(connection, query))
        {
            if(StringUtils.equalsIgnoreCase("BULK", cudMode))
                throw ExceptionFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE,
                        "DeleteMultiple is only supported on elastic tables. Set CUDMode to AUTO "
                        +"or BATCH to delete from this table with OData batch requests instead." ));
            return null;
        }

        BulkCapability capability;
        // we assume that UpsertMultiple is only available when Create/Update are also there.
        if(query.getKind() == QueryKind.UPSERT){
            BulkCapability createcapability = new SdkMessageFilterLookup(fetchSettings, "CreateMultiple").execute();
            BulkCapability updatecapability = new SdkMessageFilterLookup(fetchSettings, "UpdateMultiple").execute();
            // UpsertMultiple counts as supported only when both lookups report support, and it
            // takes the lower parallelism: 4 for create and 2 for update gives 2.
            capability = new BulkCapability(
                    odataBulkOperationName,
                    createcapability.isSupported() && updatecapability.isSupported(),
                    Math.min(createcapability.getParallelism(), updatecapability.getParallelism()));
        }
        else
        {
            capability = new SdkMessageFilterLookup(fetchSettings, odataBulkOperationName).execute();
        }

        if(capability.isSupported())
            return new StatementBase.Builder(query.getKind()).withOptions(capability)
                                                       .withContext(fetchSettings).build();
        // Reaching this point means the capability is unsupported: BULK mode fails with an error,
        // AUTO mode falls through to null.
        if(StringUtils.equalsIgnoreCase("BULK", cudMode))
            throw ExceptionFactory.create(new ErrorBuilder(
                    ErrorCategory.DATA_SOURCE,
                    "The table does not support the " + odataBulkOperationName + " bulk operation. " 
                    +"Set CUDMode to AUTO or BATCH to execute this statement with OData batch requests instead."));

        return null;
    }


    private static boolean isElasticTable(Connection2 connection, QueryText query)
            throws MetadataException
    {
        TableName originalTable = query.getStatement().getTable();
        // A table with no type attribute counts as Standard, so only an explicit Elastic value,
        // compared without regard to case, returns true.
        String tabletype = StringUtils.defaultIfEmpty(
                Checks.findTable(connection, originalTable.getCatalog(), originalTable.getSchema(), originalTable.getName(), false, false).getAttribute("other:d365tabletype"),
                "Standard");

        return StringUtils.equalsIgnoreCase(tabletype, "Elastic");
    }

    private static String getOperationName(QueryKind kind)
    {
        // Any kind other than these four maps to null, which makes resolveBulkOperation return
        // null early.
        if(kind == QueryKind.INSERT)
            return "CreateMultiple";
        if(kind == QueryKind.UPSERT)
            return "UpsertMultiple";
        if(kind == QueryKind.UPDATE)
            return "UpdateMultiple";
        if(kind == QueryKind.DELETE)
            return "DeleteMultiple";
        return null;
    }
}
