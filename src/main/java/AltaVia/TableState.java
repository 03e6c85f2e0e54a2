package AltaVia;

import java.util.Hashtable;
import java.util.Map;

/**
 * Base of the OData operations on a table that the host runs with a writer (see BatchStatement): prepare takes
 * the writer's connection and sets the request properties (params) up through the connection's dialect (service
 * root "url", "token"); the helpers find the table the statement writes to (its container), say which fields the
 * result rows carry, write a row of the source as an entity body, and write the result rows of the responses.
 */
public abstract class TableState {
	protected MetadataTableWriter writer;
	protected Connection2 connection;
	/** The properties of the requests. */
	protected ColumnProperties params;
	/** Whether parts carry the row's ETag as If-Match (UseEtags). */
	protected boolean useEtags;
	/** Whether the requests carry an SAP session's cookie and CSRF token (_sapcookie, _sapcsrftoken). */
	protected boolean sapSession;
	/** Whether the ContinueOnError property is set on. */
	protected boolean continueOnErrorEnabled;
	/** The table's names of the statement's columns (see ColumnMapBuilder), or null. */
	protected Map<String, String> columnMap;

	public abstract void execute(MetadataTableWriter metadataWriter) throws MetadataException;

	/** The request the operation sends, as text, for the log; null when it sends none of its own. */
	public abstract String getRequestText();

	protected void prepare(MetadataTableWriter metadataWriter) throws MetadataException {
		writer = metadataWriter;
		connection = (Connection2) metadataWriter.getObject("connection");
		params = metadataWriter.createProperties();
		EditionHelper.getHandler(metadataWriter.getSettings()).configure(metadataWriter, params);
		useEtags = connection.getBoolean("UseEtags", true);
		continueOnErrorEnabled = connection.getBoolean("ContinueOnError", false);
		sapSession = !StringUtils.isNullOrEmpty(connection.getProperty("_sapcookie"));
	}

	/** The statement's table in the listing; the statement's options (WITH name = value) go to the request properties. */
	protected EntityMetadata resolveContainer(Connection2 connection, MetadataTableWriter metadataWriter, ColumnProperties params,
			String catalog, String schema, ItemList<StatementOption> options, boolean required) throws MetadataException {
		for (StatementOption option : options)
			params.set(option.getName(), option.getValue().getValue() == null ? null : option.getValue().getValue().asString(null));
		String table = ((QueryText) metadataWriter.getObject("query")).getStatement().getTable().getName();
		return Checks.findTable(connection, catalog, schema, table, true, required);
	}

	/** The Content-Type of the parts: the container's payload format, an Atom one as an entry. */
	protected String resolvePayloadType(EntityMetadata container) {
		String format = container.getPayloadFormat();
		return format.contains("atom") ? format + ";type=entry" : format;
	}

	protected boolean isColumnMapEnabled() {
		return true;
	}

	/** The options of the entity bodies' JSON. */
	protected AbstractJsonOptions getServiceMetadata() {
		return new EdmNumericValidator();
	}

	private TableSchema table() throws MetadataException {
		return Checks.getTableSchema(connection, ((QueryText) writer.getObject("query")).getStatement().getTable().getName());
	}

	/**
	 * The fields of the result rows: the table's key columns (fields and values, each read from the property of
	 * the key), and the statement's columns that bind (navigation columns).
	 */
	protected void collectFields(String payloadType, MetadataTableWriter metadataWriter, Hashtable<String, FieldMapping> fieldMappings,
			Hashtable<String, String> valueMappings, BindingList bindings) throws MetadataException {
		for (ColumnInfo column : table().getColumns()) {
			String property = StringUtils.defaultIfEmpty(column.getProperty("other:internalcolumnname"), column.getName());
			if (column.isKey()) {
				fieldMappings.put(column.getName(), new FieldMapping(column.getName(), property));
				valueMappings.put(column.getName(), property);
			} else if (StringUtils.parseBoolean(column.getProperty("other:isnavigation"), false)) {
				bindings.add(column.getName());
			}
		}
	}

	/** The key columns whose values the rows lack: the results must give them. */
	protected RowMapping lookupProjection(MetadataTableWriter metadataWriter, ListResultSet rs, RowMapping rowMapping) throws MetadataException {
		java.util.List<String> fields = new java.util.ArrayList<String>();
		for (ColumnInfo column : table().getColumns()) {
			if (column.isKey() && StringUtils.isNullOrEmpty(rs.getString(rs.findColumn(column.getName()))))
				fields.add(column.getName());
		}
		return new RowMapping(fields.toArray(new String[0]));
	}

	/**
	 * The current row of the rows as an entity body of the payload type: its columns' values (NULLs only when
	 * includeNull; read-only columns left out of an update), typed and bound as BaseEntityWriter writes them.
	 * @param typeName the entity type, else the container's; @param namespace its namespace, else the container's
	 * @param operation "update" or "insert"
	 */
	protected String buildBody(ListResultSet rs, String payloadType, AbstractJsonOptions options, BindingList bindings,
			Hashtable<String, FieldMapping> fieldMappings, Hashtable<String, String> valueMappings, RowMapping rowMapping,
			String typeName, String namespace, String operation, boolean includeNull) throws MetadataException {
		TableName target = ((QueryText) writer.getObject("query")).getStatement().getTable();
		TableSchema schema = table();
		InsertStatement row = new InsertStatement(null);
		row.setTable(target);
		for (int i = 0; i < rowMapping.columnNames.length; i++) {
			String name = rowMapping.columnNames[i];
			String value = rs.getString(rowMapping.columnOrdinals[i]);
			if (value == null && !includeNull || "update".equals(operation) && schema.getColumn(name).isReadOnly())
				continue;
			row.getColumns().add(new ColumnReference(target, name));
			row.getValues().add(new ExpressionSource(LiteralType.STRING, value));
		}
		// an UPDATE's SET list gives every row the same values
		for (Expression set : "update".equals(operation) ? ((QueryText) writer.getObject("query")).getExpressions() : new ExpressionList<Expression>()) {
			row.getColumns().add(new ColumnReference(target, set.getName()));
			row.getValues().add((Expression) set.getNode());
		}
		BaseEntityWriter body = new BaseEntityWriter.Builder(options, payloadType.split(";")[0], connection, new QueryText(row))
				.setVersion(4.0).setAllowReadOnly(connection.getBoolean("BindOnNavigations", true))
				.setBindEnabled(connection.getBoolean("SupportsBinds", true)).build();
		return body.serialize(StringUtils.defaultIfEmpty(typeName, schema.getProperty(0, "other:entityname")),
				StringUtils.defaultIfEmpty(namespace, schema.getProperty(0, "other:schemanamespace")));
	}

	/** The entity of the current row's part: the row's key for an UPDATE or DELETE, as its type writes it; empty for an INSERT. */
	protected String partId(ListResultSet rs, SqlStatement statement) throws MetadataException {
		for (ColumnInfo column : table().getColumns()) {
			if (column.isKey() && !(statement instanceof InsertStatement))
				return KeyFormatter.formatKey(column.getProperty("other:internaldatatype"), rs.getString(rs.findColumn(column.getName())), 4.0, "",
						false, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd", "HH:mm:ss", "", true);
		}
		return "";
	}

	/** The ETag as If-Match takes it: a weak one as it is, else quoted; empty for none. */
	protected String formatEtag(String etag) {
		if (StringUtils.isNullOrEmpty(etag))
			return "";
		return etag.startsWith("W/") || etag.startsWith("\"") ? etag : "\"" + etag + "\"";
	}

	/** The headers of a $batch request (header:name / header:value): OData 4.0, JSON, and continue-on-error as asked. */
	protected void applyHeaders(ColumnProperties params) {
		String[][] headers = { { "OData-Version", "4.0" }, { "OData-MaxVersion", "4.0" }, { "Accept", "application/json" },
				{ "Prefer", StringUtils.parseBoolean(params.get("continueonerror"), false) ? "odata.continue-on-error" : null } };
		for (String[] header : headers) {
			if (header[1] != null) {
				int n = params.getCount("header:name");
				params.setAt("header:name", header[0], n);
				params.setAt("header:value", header[1], n);
			}
		}
	}

	/**
	 * Writes a row for each response: its fields (valueMappings: a column and the key property it takes from the
	 * entity the response names, OData-EntityId), "@affectedrows" 1 and the defaults (or none). A response that
	 * failed is the error of the batch.
	 */
	protected void applyResults(MetadataTableWriter metadataWriter, SqlSession session, Hashtable<String, String> valueMappings,
			ColumnProperties[] results, ColumnProperties defaults) throws MetadataException {
		for (ColumnProperties result : results) {
			int status = StringUtils.toInt(result.get("StatusCode"), 0);
			if (status >= 400) {
				Object error = JsonRowReader.at(JsonRowReader.read(StringUtils.defaultIfEmpty(result.get("Body"), "{}")), "/json/error/message");
				throw new MetadataException(String.valueOf(status), error == null ? "The batch request " + result.get("Content-ID")
						+ " failed with status " + status + "." : String.valueOf(error));
			}
			String entity = result.get("OData-EntityId");
			for (Map.Entry<String, String> field : valueMappings.entrySet()) {
				if (entity != null && entity.endsWith(")"))
					metadataWriter.setProperty(field.getKey(), entity.substring(entity.lastIndexOf('(') + 1, entity.length() - 1));
			}
			metadataWriter.setProperty("@affectedrows", "1");
			for (String name : defaults == null ? new String[0] : defaults.getNames())
				metadataWriter.setProperty(name, defaults.get(name));
			metadataWriter.writeRow();
		}
	}
}
