package AltaVia;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the rows of an INSERT, UPDATE or DELETE (the "query" the host hands in) to the entity set of its table
 * over OData: an INSERT posts the row to the set, an UPDATE patches the entity of the row's key (If-Match: *, so it
 * must exist), a DELETE deletes it. The row's values go to the body under their columns' internal names, typed by
 * the columns; a navigation column's value is bound (name@odata.bind) when navigation binding is on. With auto
 * binding a value must name a column of the table. Each row gets one request (createRequest; a batch numbers
 * them); execute sends it and writes a result row: "@affectedrows" and, for an INSERT, the new key.
 */
public abstract class HttpStatement {
	/** The connection. */
	protected Connection2 settings;
	protected MetadataTableWriter context;
	/** The request properties the connection's dialect configured. */
	protected ColumnProperties columnProperties;
	protected boolean bindOnNavigations;
	protected boolean navigationBinding;
	/** The service root the dialect gives, when set. */
	protected String serviceRoot;
	protected QueryText query;
	/** The service root of the requests. */
	protected String serviceUrl;
	/** The entity set of the table. */
	protected String entityName;
	protected String targetTable;
	private boolean autoBind;
	/**
	 * The default writes UTC times, such as 2024-05-01T10:00:00Z.
	 */
	private String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private Map<String, ColumnInfo> columns;
	private DataRow row;

	public abstract void initialize(MetadataTableWriter context) throws MetadataException;

	/**
	 * Runs the statement the "query" names as an operation (ProviderMarker): the row is the inputs that name columns
	 * of the table (such as an UPDATE's key and values), else the statement's own values.
	 */
	public void execute(MetadataTableWriter context) throws MetadataException {
		initialize(context);
		DataRow row = new DataRow();
		// Only inputs that name columns count, and the match ignores case. With none, execute
		// falls back to the INSERT's VALUES.
		for (String name : context.getNames())
			if (columns.containsKey(name))
				row.setAttribute(name, context.getString(name));
		execute(context, null, null, null, null, null, null, row.getNames().length == 0 ? null : row);
	}

	protected void bindContext(MetadataTableWriter context) {
		this.context = context;
		// The "connection" object must be a Connection2.
		settings = (Connection2) context.getObject("connection");
		columnProperties = context.createProperties();
	}

	/** Whether a row's values must name columns of the table. */
	protected void setAutoBind(boolean autoBind) {
		this.autoBind = autoBind;
	}

	/** The format of date and time values in the body. */
	protected void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/** Takes the statement's table, its entity set and its columns. */
	protected void prepare(MetadataTableWriter context) throws MetadataException {
		query = (QueryText) context.getObject("query");
		targetTable = query.getStatement().getTable().getName();
		entityName = Checks.findTable(settings, targetTable, true).getAttribute("other:entitysetname");
		// A non-empty serviceRoot takes precedence over the "url" property.
		serviceUrl = StringUtils.defaultIfEmpty(serviceRoot, columnProperties.get("url"));
		// Column lookups by name ignore case.
		columns = new TreeMap<String, ColumnInfo>(String.CASE_INSENSITIVE_ORDER);
		for (ColumnInfo column : Checks.getColumns(settings, targetTable))
			columns.put(column.getName(), column);
	}

	/** Written before each request's URL; a batch writes relative URLs. */
	public abstract String getUrlPrefix();

	/** The request of one row; a batch numbers its requests from 1 (Content-ID), 0 is a request alone. */
	public HttpRequest createRequest(int number, DataRow row) throws MetadataException {
		// The row is kept for getKeyValues and fillBody, which read it from this field.
		this.row = row;
		RequestBody body = new RequestBody();
		RequestHeaders headers = new RequestHeaders();
		String method = "POST";
		String target = serviceUrl + entityName;
		if (query.getKind() == QueryKind.UPDATE || query.getKind() == QueryKind.DELETE) {
			method = query.getKind() == QueryKind.UPDATE ? "PATCH" : "DELETE";
			// UPDATE and DELETE address one entity by its key, not the whole set.
			target = buildTarget(serviceUrl, entityName, getKeyValues(), false, columnProperties, "");
			headers.put("If-Match", "*");
		}
		if (query.getKind() != QueryKind.DELETE)
			fillBody(body);
		HttpRequest request = new HttpRequest(buildProperties(targetTable, body, headers), settings);
		request.setAuthorization(columnProperties.get("token"));
		request.setAccept("application/json");
		buildRequest(number, target, request, body, headers, method);
		return request;
	}

	/** Sets the request's URL (after the URL prefix), method, headers and body; a batch's request gets its Content-ID. */
	protected void buildRequest(int provider, String target, HttpRequest request, RequestBody body, RequestHeaders headers, String currentMethod) throws MetadataException {
		request.setUrl(getUrlPrefix() + target);
		request.setMethod(currentMethod);
		// Number 0 adds no Content-ID.
		if (provider > 0)
			request.addHeader("Content-ID", String.valueOf(provider));
		for (Map.Entry<String, String> header : headers.entrySet())
			request.addHeader(header.getKey(), header.getValue());
		// A DELETE sends no body or content type.
		if (!"DELETE".equals(currentMethod)) {
			request.setContentType("application/json");
			request.setBody(body.getText());
		}
	}

	/** The properties of a row's request to the table: the configured ones. */
	protected ColumnProperties buildProperties(String table, RequestBody body, RequestHeaders headers) {
		return columnProperties;
	}

	/**
	 * The URL of the entity with the keys: base + entity set + (key) for one key, (Name=key,...) for several or when
	 * named; then the suffix.
	 */
	protected String buildTarget(String base, String entitySet, ColumnCollection keys, boolean named, ColumnProperties properties, String suffix) {
		StringBuilder predicate = new StringBuilder();
		for (Map.Entry<String, String> key : keys.entrySet())
			predicate.append(predicate.length() > 0 ? "," : "").append(named || keys.size() > 1 ? key.getKey() + "=" : "").append(key.getValue());
		return base + entitySet + "(" + predicate + ")" + suffix;
	}

	/** The key literals of the row, by the keys' internal names; each key column needs a value. */
	protected ColumnCollection getKeyValues() throws MetadataException {
		ColumnCollection keys = new ColumnCollection();
		for (ColumnInfo column : columns.values()) {
			if (column.isKey()) {
				String value = row.getAttribute(column.getName());
				// An empty value counts as missing.
				if (StringUtils.isNullOrEmpty(value))
					throw ExceptionFactory.create(393220, "The key column [{0}] needs a value.", column.getName());
				keys.put(internalName(column), KeyFormatter.formatKey(column.getProperty("other:internaldatatype"), value, 4.0, "",
						true, dateFormat, "yyyy-MM-dd", "HH:mm:ss", "", true));
			}
		}
		return keys;
	}

	/** Sends the request of the row and writes the result row. */
	protected void execute(MetadataTableWriter context, Hashtable<String, ColumnInfo> outputColumns, ProviderMarker table, String queryString, String queryId, String queryName, String procName, DataRow row) throws MetadataException {
		HttpRequest request = createRequest(0, row == null ? valuesOf(query.getInsert()) : row);
		HttpExchange exchange = new HttpExchange(request);
		new RequestExecutor().execute(exchange, request.getMethod());
		String entityId = exchange.getHeader("OData-EntityId");
		// From an id ending "Accounts(42)", the text between the last "(" and the final ")", here
		// "42", goes to every key column.
		if (query.getKind() == QueryKind.INSERT && entityId != null && entityId.endsWith(")")) {
			for (ColumnInfo column : columns.values()) {
				if (column.isKey())
					context.setProperty(column.getName(), entityId.substring(entityId.lastIndexOf('(') + 1, entityId.length() - 1));
			}
		}
		context.setProperty("@affectedrows", "1");
		context.writeRow();
	}

	/** The row of an INSERT's VALUES. */
	private static DataRow valuesOf(InsertStatement insert) throws MetadataException {
		// No INSERT, or unequal column and value counts, is an error before anything is sent.
		if (insert == null || insert.getColumns().size() != insert.getValues().size())
			throw ExceptionFactory.create(393220, "The statement names no columns and values to write.");
		DataRow values = new DataRow();
		for (int i = 0; i < insert.getColumns().size(); i++) {
			LiteralValue value = insert.getValues().get(i).getValue();
			// Values that are expressions rather than literals are rejected.
			if (value == null)
				throw ExceptionFactory.create(393220, "The value of [{0}] is not a literal.", insert.getColumns().get(i).getName());
			values.setAttribute(insert.getColumns().get(i).getName(), value.asString(null));
		}
		return values;
	}

	private void fillBody(RequestBody body) throws MetadataException {
		for (String name : row.getNames()) {
			ColumnInfo column = columns.get(name);
			String value = row.getAttribute(name);
			if (column == null) {
				// Under auto binding an unknown column is an error. Otherwise it is sent under the
				// name as given, untyped.
				if (autoBind)
					throw ExceptionFactory.create(393220, "The column [{0}] does not exist.", name);
				body.put(name, value);
			} else if (StringUtils.toBoolean(column.getProperty("other:isnavigation"), false)) {
				// A navigation value is dropped unless both binding flags are on.
				if (bindOnNavigations && navigationBinding)
					body.put(internalName(column) + "@odata.bind", value);
			} else {
				body.put(internalName(column), typed(column.getProperty("other:internaldatatype"), value));
			}
		}
	}

	private Object typed(String type, String value) throws MetadataException {
		if (value == null)
			return null;
		switch (StringUtils.defaultIfEmpty(type, "Edm.String")) {
			case "Edm.Byte": case "Edm.SByte": case "Edm.Int16": case "Edm.Int32": case "Edm.Int64": case "Edm.Decimal": case "Edm.Double": case "Edm.Single":
				// BigDecimal keeps the digits exactly. Blank or non-numeric text throws
				// NumberFormatException.
				return new BigDecimal(value.trim());
			case "Edm.Boolean":
				// Text that is not recognized as a boolean becomes false.
				return Boolean.valueOf(StringUtils.toBoolean(value, false));
			case "Edm.DateTimeOffset":
				return KeyFormatter.formatDate(value, dateFormat, true);
			default:
				return value;
		}
	}

	private static String internalName(ColumnInfo column) {
		// With no internal name, the column's own name is used.
		return StringUtils.defaultIfEmpty(column.getProperty("other:internalcolumnname"), column.getName());
	}
}
