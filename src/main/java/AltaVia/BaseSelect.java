package AltaVia;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Runs the SELECT the host hands in (the "query") against the entity set of its table, page by page, and writes
 * a row for each record. setup configures the request properties ("writer") through the connection's dialect and
 * the subclass (configure): custom headers (header:name / header:value), query options put before the others
 * (customqueryoptions) and extra row fields (elementmap:name / elementmap:path: "value/x" is the record's member x,
 * "[x]" the response's member x). A record's members go to the columns that buildColumnMap maps them to (names
 * in lower case, without a leading "@"), other members under their own names; postProcess finishes each row.
 */
public abstract class BaseSelect {
	protected Connection2 connection;
	/** The request properties. */
	protected ColumnProperties writer;
	protected ResultBuffer buffer;
	/** Whether the rows carry the record's ETag (the UseEtags property). */
	protected boolean includeEtag;

	public abstract void initialize(MetadataTableWriter context) throws MetadataException;

	/** Runs the search as an operation (ProviderMarker): initialize reads the rows. */
	public void execute(MetadataTableWriter context) throws MetadataException {
		initialize(context);
	}

	/** Sets the request properties up (see the class comment). */
	protected abstract void configure() throws MetadataException;

	public abstract Hashtable<String, String> buildColumnMap(ColumnInfo[] columns, boolean page, boolean etag) throws MetadataException;

	/** The name of the operation. */
	public abstract String getName();

	/** The next page's link, or the query options that get the next page; null for none. */
	protected String parseNextPage(String next, String skiptoken) {
		return next;
	}

	/** Finishes a row: it is kept for output. */
	public void postProcess(ColumnProperties props) throws MetadataException {
		buffer.add(props);
	}

	protected void setup(MetadataTableWriter context, ConnectionHandler dialect) throws MetadataException {
		connection = (Connection2) context.getObject("connection");
		writer = context.createProperties();
		dialect.configure(context, writer);
		includeEtag = connection.getBoolean("UseEtags", true);
		configure();
		String table = ((QueryText) context.getObject("query")).getTableState().getTableName();
		Hashtable<String, String> columns = buildColumnMap(Checks.getColumns(connection, table), false, includeEtag);
		String first = writer.get("url") + Checks.findTable(connection, table, true).getAttribute("other:entitysetname") + "?"
				+ StringUtils.defaultIfEmpty(writer.get("customqueryoptions"), "");
		for (String url = first; url != null; ) {
			HttpRequest request = new HttpRequest(writer, connection);
			request.setUrl(url);
			request.setAuthorization(writer.get("token"));
			request.setAccept("application/json");
			Map<?, ?> page = (Map<?, ?>) JsonWriter.read(new RequestExecutor().execute(new HttpExchange(request), "GET"));
			for (Object record : (List<?>) page.get("value"))
				postProcess(toRow((Map<?, ?>) record, page, columns));
			buffer.flush(context);
			Object link = page.get("@odata.nextLink");
			String next = link == null ? null : parseNextPage(link.toString(), Checks.parseQuery(link.toString().replaceFirst("^[^?]*\\?", "")).get("$skiptoken"));
			url = next == null ? null : next.matches("(?i)https?:.*") ? next : first + (first.endsWith("?") || first.endsWith("&") ? "" : "&") + next;
		}
	}

	private ColumnProperties toRow(Map<?, ?> record, Map<?, ?> page, Hashtable<String, String> columns) {
		ColumnProperties row = new ColumnProperties();
		for (Map.Entry<?, ?> member : record.entrySet()) {
			String key = member.getKey().toString().toLowerCase().replaceFirst("^@", "");
			row.set(columns.containsKey(key) ? columns.get(key) : key, text(member.getValue()));
		}
		for (int i = 0; i < writer.getCount("elementmap:path"); i++) {
			String path = writer.getValueAt("elementmap:path", i);
			Object value = path.startsWith("[") ? page.get(path.substring(1, path.length() - 1)) : record.get(path.replaceFirst("^value/", ""));
			row.set(writer.getValueAt("elementmap:name", i), text(value));
		}
		return row;
	}

	private static String text(Object value) {
		return value == null ? null : value instanceof Map || value instanceof List ? JsonWriter.write(value) : value.toString();
	}
}
