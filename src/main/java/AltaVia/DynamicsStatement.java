/*
 * Runs SQL statements against the Dynamics service over HTTP. setup binds the context, lets the
 * edition's handler validate settings and adjust column properties, takes the handler's service
 * root, and only then calls the base prepare. When a request is built, UPSERT becomes a PATCH to
 * the entity URL addressed by its key values. Direct execution rejects UPSERT, and INSERT ...
 * SELECT is handed to a bulk operation or a batch statement.
 */
package AltaVia;

import java.util.Hashtable;

public class DynamicsStatement extends HttpStatement implements ProviderMarker {

  protected boolean autoBind = true;
  protected boolean autoCommit = true;

  public DynamicsStatement() {
  }

  @Override
  public void initialize(MetadataTableWriter context) throws MetadataException {
    // The handler is chosen from the edition in the connection settings.
    setup(context, EditionHelper.getHandler(context.getSettings()));
  }

  protected void setup(MetadataTableWriter context, ConnectionHandler connectionHandler) throws MetadataException {
    bindContext(context);
    setAutoBind(autoBind);
    bindOnNavigations = settings.getBoolean("BindOnNavigations", true);
    navigationBinding = true;

    setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    // configure runs before getServiceRoot and super.prepare, so its validation errors and
    // property changes come first.
    connectionHandler.configure(context, columnProperties);

    serviceRoot = connectionHandler.getServiceRoot(context);
    // Set after configure, so this overwrites any ContinueOnErrorFormat value the handler placed
    // in columnProperties.
    columnProperties.set("ContinueOnErrorFormat", "Implicit");

    super.prepare(context);
  }


  @Override
  protected void buildRequest(int provider, String target, HttpRequest request, RequestBody body, RequestHeaders headers, String currentMethod) throws MetadataException {
    String method = currentMethod;
    if (query.getKind() == QueryKind.UPSERT) {
    // translate to a PATCH request
      ColumnProperties requestProperties = buildProperties(targetTable, body, headers);
      target = buildTarget(serviceUrl, entityName, getKeyValues(), false, requestProperties, "");
      // The target is rebuilt from the key values, so the request addresses one keyed entity
      // rather than the collection.
      method = "PATCH";
    }
    super.buildRequest(provider,target, request, body, headers, method);
  }

  @Override
  protected void execute(MetadataTableWriter context, Hashtable<String, ColumnInfo> outputColumns, ProviderMarker table, String queryString, String queryId, String queryName, String procName, DataRow row) throws MetadataException {
    // the rows of an INSERT ... SELECT go in bulk (CreateMultiple) when CUDMode allows, else in $batch change sets
    if (query.getKind() == QueryKind.INSERT && query.getSource() != null) {
      // A null resolver result means no bulk operation applies, so a BatchStatement runs instead.
      // Either way the return skips normal execution.
      StatementBase bulk = (StatementBase) BulkOperationResolver.resolveBulkOperation(context, new Dynamics365Config(context));
      if (bulk != null)
        bulk.initialize(context);
      else
        new BatchStatement().execute(context);
      return;
    }
    if (query.getKind() == QueryKind.UPSERT) {
      // UPSERT is refused on this single-statement path.
      throw ExceptionFactory.create(ErrorBuilder.builder("UPSERT statements are only supported in batch execution.").setCode(393220).setCategory(ErrorCategory.SQL).build());
    }

    super.execute(context,outputColumns,
        table, queryString, queryId, queryName, procName, row);
  }

  @Override
  public String getUrlPrefix() {
    // No URL prefix is added for this statement.
    return "";
  }

}
