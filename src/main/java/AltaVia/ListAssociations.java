package AltaVia;

import java.util.List;
import java.util.Map;

/**
 * The operation that lists the associations of a record, as ProcedureRegistry names it for the host that runs it: the
 * "uri" (@odata.id) of each record associated with the record (FromTable and FromId, or UrlId) through the
 * NavigationProperty, read with GET {record}/{NavigationProperty}/$ref; its URL is built as CreateAssociation builds it.
 */
public class ListAssociations extends BaseOperation implements ProviderMarker {
	@Override
	public String getPrefix() {
		return "";
	}

	@Override
	public void execute(MetadataTableWriter writer) throws MetadataException {
		String table = Checks.requireInput(writer, "FromTable"), navigation = Checks.requireInput(writer, "NavigationProperty");
		prepare(writer);
		if (!connectionProperties.getBoolean("IncludeNavigationProperties", false))
			throw ExceptionFactory.create(393220, "The following connection properties must be set to 'True' to execute the '{0}' stored procedure: {1}", "ListAssociations", "IncludeNavigationProperties");
		String record = writer.getString("UrlId");
		if (StringUtils.isNullOrEmpty(record)) {
			String keyType = "";
			for (ColumnInfo column : Checks.getColumns(connection, table))
				if (column.isKey())
					keyType = column.getProperty("other:internaldatatype");
			boolean convertToGMT = connection.getBoolean("convertdatetimetogmt", false) || connection.getBoolean("ConvertToGMT", false);
			record = resolveTableUrl(parameters.getValue("url"), table, writer, false) + "(" + KeyFormatter.formatKey(keyType,
					writer.getString("FromId"), getODataVersion(), "", convertToGMT, getDateTimeFormat(), getDateFormat(), getTimeFormat(), "", true) + ")";
		}
		HttpRequest request = ReferenceRequest.request(writer, parameters.getProperties(),
				ReferenceRequest.entityUrl(record) + "/" + navigation + "/$ref");
		// a collection answers {"value": [{"@odata.id": ...}, ...]}, a single-valued property {"@odata.id": ...} or nothing
		Object answer = JsonRowReader.read(StringUtils.defaultIfEmpty(new RequestExecutor().execute(new HttpExchange(request), "GET"), "{}"));
		for (Object reference : ((Map<?, ?>) answer).containsKey("value") ? JsonRowReader.items(answer, "/json/value") : List.of(answer)) {
			Object uri = JsonRowReader.at(reference, "/@odata.id");
			if (uri != null) {
				writer.setProperty("uri", uri.toString());
				writer.writeRow();
			}
		}
	}
}
