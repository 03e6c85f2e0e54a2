/*
 * Runs a bulk insert, upsert, update or delete as parallel batches of entity requests. The Builder
 * picks the concrete handler from the query kind. initialize, also reached through execute,
 * resolves the table, its schema and its key column, then serializes requests while the writer
 * stays open, pairing each with rows from getRows. sendBatch stores each batch's results under its
 * id in an ordered buffer. Once every item is sent, a collected error is rethrown; otherwise an
 * affected-rows row is written, then one row per success.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public abstract class StatementBase implements ProviderMarker {

	/**
	 * Supplies the authorization header used by createRequest.
	 */
	protected FetchSettings statementContext;
	
	/**
	 * Supplies the parallelism for the item sender.
	 */
	protected BulkCapability options;
	
	protected Connection2 connection;
	
	protected MetadataTableWriter context;
	
	protected String endpointPath;
	
	protected EntityMetadata tableMetadata;
	
	protected QueryText query;
	
	protected TableName table;
	
	/**
	 * Name of the first key column in the schema; if none exists, successful rows are written
	 * without an id.
	 */
	protected String idColumn;
	
	/**
	 * "Standard" unless the table says otherwise. "Elastic" changes the batch item type and Prefer
	 * header, and any non-standard type gets 100-row batches.
	 */
	protected String tableType;
	
	protected OrderedResultBuffer batch;
	
	/**
	 * addRow starts a fresh vector once batch-size rows are reached instead of clearing the full
	 * one.
	 */
	protected Vector<ColumnProperties> pendingRows = new Vector<ColumnProperties>();

	public static final class Builder {
		
		private final QueryKind type;
		private FetchSettings context;
		private BulkCapability options;
		
		public Builder(QueryKind type) {
			this.type = type;
		}

		public StatementBase.Builder withContext(FetchSettings context) {
			this.context = context;
			return this;
		}
		
		public StatementBase.Builder withOptions(BulkCapability options) {
			this.options = options;
			return this;
		}

		/**
		 * INSERT gets its own handler; UPSERT, UPDATE and DELETE share one that differs only by
		 * action name, and any other kind throws.
		 */
		public StatementBase build() throws MetadataException {
			if (this.type == QueryKind.INSERT) {
				return new MultipleCreateHandler(this);
			} else if (this.type == QueryKind.UPSERT) {
				return new MultipleOperationHandler(this, "UpsertMultiple");
			} else if (this.type == QueryKind.UPDATE) {
				return new MultipleOperationHandler(this, "UpdateMultiple");
			} else if (this.type == QueryKind.DELETE) {
				return new MultipleOperationHandler(this, "DeleteMultiple");
			}
			ErrorBuilder builder = new ErrorBuilder("Statement type: " + Checks.getStatementName(this.type) + " is not supported!");
			throw ExceptionFactory.create(builder);
		}
	}
	
	protected StatementBase(StatementBase.Builder builder) {
		options = builder.options;
		statementContext = builder.context;
	}

	public void initialize(MetadataTableWriter context) throws MetadataException {
		this.connection = (Connection2)context.getObject("connection");
		this.query = (QueryText)context.getObject("query");
		this.batch = new OrderedResultBuffer(connection);
		this.context = context;
		// The table comes from the parsed statement and must resolve first, because the schema,
		// table type, endpoint and key lookups all read it.
		this.table = Checks.resolveTable(context, createStatement(this.query).getTable(), false);
		this.tableMetadata = Checks.getTableSchema(this.connection, this.table.getName());
		this.tableType = StringUtils.defaultIfEmpty(this.table.getProperty("other:d365tabletype"), "Standard");
		this.endpointPath = resolveUri(this.table.getProperty("other:TableHref"));
		// Also registers the key column with the batch buffer, so it must follow the buffer's
		// creation.
		findIdColumn();
		// Name and namespace prefer table properties and fall back to the schema's first entry.
		String entityName = StringUtils.defaultIfEmpty(this.table.getProperty("other:entityname"), this.tableMetadata.getProperty(0, "other:entityname"));
		String entityNameSpace = StringUtils.defaultIfEmpty(this.table.getProperty("other:schemanamespace"), this.tableMetadata.getProperty(0, "other:schemanamespace"));
		BaseEntityWriter requestCreator = createRequestBuilder().build();
		ErrorCollector errors = ErrorCollector.create();
		ItemSender sender = new ItemSender(errors, this.options.getParallelism());
		try {
			// The first request is serialized unconditionally, so at least one item is sent; the
			// rising index keeps results in submission order.
			int index = 0;
			String entityDefn = requestCreator.serialize(entityName, entityNameSpace);
			sender.send(createBatchItem(index++, entityDefn, getRows()));
			while (requestCreator.isOpen()) {
				entityDefn = requestCreator.serialize(entityName, entityNameSpace);
				sender.send(createBatchItem(index++, entityDefn, getRows()));
			}
			sender.finish();
		} finally {
			// Close runs even if sending throws.
			sender.close();
		}
		if (errors.hasErrors()) {
			throw ExceptionFactory.wrap(errors.getError());
		}
		// A missing or unparsable Success value counts as a failure.
		int recordCount = 0;
		for (ColumnProperties prop : this.batch.getResults()) {
			if (StringUtils.parseBoolean(prop.get("Success"), false)) {
				recordCount += 1;
			}
		}
		context.setProperty("@affectedrows", String.valueOf(recordCount));
		// The first row carries only @affectedrows; each later row carries one success's id.
		context.writeRow();
		for (ColumnProperties prop : this.batch.getResults()) {
			if (StringUtils.parseBoolean(prop.get("Success"), false)) {
				if (!StringUtils.isNullOrEmpty(this.idColumn)) {
					context.setProperty(this.idColumn, prop.get(this.idColumn));
				}
				context.writeRow();
			}
		}
	}
	
	private ResponseTask createBatchItem(int index, String endpointDefn, Vector<ColumnProperties> payloads) {
		// A null payload falls back to the standard responder even for elastic tables.
		if (StringUtils.equalsIgnoreCase(this.tableType, "Elastic") && payloads != null) {
			return new ElasticBatchResponder(index, endpointDefn, this, payloads);
		} else {
			return new BatchResponder(index, endpointDefn, this, payloads);
		}
	}
	
	protected HttpRequest createRequest() throws MetadataException {
		HttpRequest request = EdmTypeUtils.createMetadata(this.connection, this.statementContext.getAuthorizationHeader(), "application/json", this.endpointPath);
		request.setErrorPaths(getErrorPaths());
		request.setContentType("application/json");
		request.addHeader("OData-MaxVersion", "4.0");
		if (StringUtils.equalsIgnoreCase(this.tableType, "Elastic")) {
			request.addHeader("Prefer", "odata.include-annotations=*");
		}
		return request;
	}
	
	/**
	 * Non-strict parsing adds the bulk error details and message paths to any subclass mappings,
	 * with Ids and error as key paths.
	 */
	protected ResponseParser createParser(MetadataTableWriter context) throws MetadataException {
		ResponseParser parser = new ResponseParser(context);
		parser.setStrict(false);
		Hashtable paths = getPathMappings();
		if (paths == null) {
			paths = new Hashtable();
		}
		paths.put("/[json/error/@Microsoft.PowerApps.CDS.ErrorDetails.Plugin.BulkApiErrorDetails]", "errorResponse");
		paths.put("/json/error/message", "errorMessage");
		parser.setPathMappings(paths);
		ArrayList keyPaths = new ArrayList();
		keyPaths.add("/json/Ids");
		keyPaths.add("/json/error");
		parser.setKeyPaths(keyPaths);
		return parser;
	}
	
	protected void sendBatch(int id, Vector<ColumnProperties> data) {
		this.batch.add(id, data);
	}
	
	protected Hashtable<String, String[]> getErrorPaths() {
		Hashtable paths = new Hashtable();
		paths.put("errormessagepath", new String[]{"/json/error/message"});
		return paths;
	}
	
	private void findIdColumn() throws MetadataException {
		for (ColumnInfo info : Checks.getTableSchema(this.connection, this.table.getName()).getColumns()) {
			if (info.isKey()) {
				this.idColumn = info.getName();
				this.batch.addColumn(info);
				break;
			}
		}
	}
	
	protected BaseEntityWriter.Builder createRequestBuilder() throws MetadataException {
		// Requests target OData 4.0 with entries capped at the batch size; binding settings
		// default to true.
		return new BaseEntityWriter.Builder(new EdmNumericValidator(), "application/json", this.connection, this.query)
			.setVersion(4.0)
			.setServiceRoot(getTargetPath())
			.setIncludeLinks(false)
			.setStrictMode(false)
			.setAllowReadOnly(this.connection.getBoolean("BindOnNavigations", true))
			.setBindEnabled(this.connection.getBoolean("SupportsBinds", true))
			.setMaxEntries(getBatchSize());
	}
	
	protected int getBatchSize() {
		if (StringUtils.equalsIgnoreCase(this.tableType, "standard")) {
			// The comparison is case-insensitive; elastic and all other types get 100.
			return 1000;
		}
		return 100;
	}
	
	protected void addRow(ColumnProperties props) {
		if (this.pendingRows.size() >= getBatchSize()) {
			this.pendingRows = new Vector<ColumnProperties>();
		}
		this.pendingRows.add(props);
	}
	
	protected String getTargetPath() {
		if (StringUtils.isNullOrEmpty(Checks.getOutputName(this.query.getSource()))) {
			// With no output name, only the first target is addressed.
			return "/json/Targets[0]";
		}
		return "/json/Targets";
	}
	
	public String getName() {
		return "";
	}

	/** Runs the bulk statement as an operation (ProviderMarker). */
	public void execute(MetadataTableWriter context) throws MetadataException {
		initialize(context);
	}
	
	protected abstract SqlStatement createStatement(QueryText query);
	
	protected abstract Hashtable getPathMappings();
	
	protected abstract String resolveUri(String uri) throws MetadataException;
	
	/**
	 * Supplies the rows for each batch item; createBatchItem accepts a null result.
	 */
	protected abstract Vector<ColumnProperties> getRows();
	
}
