package AltaVia;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Lists the entity sets of an OData service as sys_tables rows. readWithExtension reads the service document at
 * the service root the dialect gives and hands each entity set to processRow, which writes one row: the columns
 * of columnIndexes, each with the value fillRow puts at its index.
 */
public abstract class TableMetadataProvider implements TableRowListener {
	private static final String[] COLUMNS = { "CatalogName", "SchemaName", "TableName", "TableType", "Description",
			"IsUpdateable", "IsInsertable", "IsDeletable", "IsStandardTable", "other:TableHref", "other:TableRealName",
			"other:TableKind", "other:entitysetname", "other:ContentType", "other:odataversion",
			"other:supportschangetracking" };

	/** The properties the dialect configured the requests with ("url", "token" and the connection's settings). */
	protected ColumnProperties connectionProperties;
	/** The connection's settings. */
	protected ColumnProperties settings;
	/** The URL of the page to read next. */
	protected String requestUrl;
	/** The sys_tables columns, by name, with the index of their value in the row fillRow fills. */
	protected Hashtable<String, Integer> columnIndexes;
	private MetadataTableWriter writer;

	/** Writes the tables to the writer. */
	public abstract void read(MetadataTableWriter writer) throws MetadataException;

	/** Runs the listing as an operation (ProviderMarker). */
	public void execute(MetadataTableWriter writer) throws MetadataException {
		read(writer);
	}

	protected void initialize(MetadataTableWriter writer) {
		this.writer = writer;
		settings = writer.createProperties();
		StringUtils.copyProperties(writer.getSettings(), settings, true);
		connectionProperties = writer.createProperties();
	}

	/** Reads the service document with the dialect's configuration and hands each entity set to processRow. */
	protected void readWithExtension(MetadataTableWriter writer, ConnectionHandler dialect) throws MetadataException {
		initialize(writer);
		dialect.configure(writer, connectionProperties);
		initColumnIndexes();
		HttpRequest request = new HttpRequest(connectionProperties, Checks.getHttpOptions(writer));
		request.setAccept("application/json");
		request.setAuthorization(connectionProperties.get("token"));
		request.setUrl(connectionProperties.get("url"));
		String document = new RequestExecutor().execute(new HttpExchange(request), "GET");
		for (Object item : JsonRowReader.items(JsonRowReader.read(document), "/json/value")) {
			Map<?, ?> set = (Map<?, ?>) item;
			if (set.get("kind") == null || "EntitySet".equals(set.get("kind"))) {
				ColumnProperties table = writer.createProperties();
				table.set("name", (String) set.get("name"));
				table.set("url", (String) set.get("url"));
				processRow(table);
			}
		}
	}

	/** Writes the table's row. */
	public void processRow(ColumnProperties table) throws MetadataException {
		Vector<String> values = new Vector<String>();
		fillRow(values, table, settings.get("Catalog"), settings.get("Schema"));
		writer.startRecord();
		for (Map.Entry<String, Integer> column : columnIndexes.entrySet()) {
			if (column.getValue() < values.size())
				writer.setProperty(column.getKey(), values.get(column.getValue()));
		}
		writer.writeRow();
	}

	protected void initColumnIndexes() {
		columnIndexes = new Hashtable<String, Integer>();
		for (int i = 0; i < COLUMNS.length; i++)
			columnIndexes.put(COLUMNS[i], i);
	}

	/** Puts the values of the columns of COLUMNS, at their indexes, into data. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void fillRow(Vector data, ColumnProperties table, String catalog, String schema) throws MetadataException {
		String name = table.get("name");
		data.clear();
		data.addAll(Arrays.asList(catalog, schema, name, "TABLE", table.get("Description"), "true", "true", "true",
				StringUtils.defaultIfEmpty(table.get("IsStandardTable"), "true"), connectionProperties.get("url") + table.get("url"),
				name, "EntitySet", name, "JSON", "4.0", table.get("other:supportschangetracking")));
	}
}
