/*
 * Turns on change tracking for one table by editing its entity definition over HTTP as JSON. It
 * refuses unless the connection has EnableChangeTracking set, and stops early when the table's
 * metadata already reports change-tracking support. Otherwise it authorizes a request, reads the
 * entity definition for the table's logical name, sets ChangeTrackingEnabled to true in that JSON
 * and sends it back with PUT. Each outcome is reported as one output row with Success and Message
 * values.
 */
package AltaVia;

public class ChangeTrackingEnabler extends ActionBase implements ProviderMarker {
	@Override
	public void enableChangeTracking(MetadataTableWriter context) throws MetadataException {
		String strTableName = context.getString("tableName");
		Connection2 conn = (Connection2)context.getObject("connection");
		if (!conn.getBoolean("EnableChangeTracking", false)) {
			throw ExceptionFactory.create(327683, "This functionality is not available when the connection property EnableChangeTracking is set to false!", new Object[0]);
		}
		EntityMetadata td = Checks.findTable(conn, strTableName, false);
		String logicalName = getLogicalName(conn, td);
		// toBoolean gets false as its default, so a missing attribute lets the table go on to the
		// update.
		if (StringUtils.toBoolean(td.getAttribute("other:supportschangetracking"), false)) {
			sendResponse(context, "ChangeTracking is already enabled for the table " + td.getName(), "true");
			return;
		}
		ColumnProperties props = context.createProperties();
		StringUtils.copyProperties(context.getSettings(), props, false);
		StringUtils.applyDefaults(props, PropertyDefaults.keys, PropertyDefaults.values);
		Connection2 crmConnection = (Connection2)context.getObject("connection");
		OAuthSupport.authorize(context, props, (Connection2)context.getObject("connection"));
		prepare(context);
		HttpRequest req = new HttpRequest(props, Checks.getHttpOptions(context));
		// OAuthAccessToken is used unless it is empty, in which case the token property is tried.
		String strAccessToken = StringUtils.defaultIfEmpty(props.get("OAuthAccessToken"), props.get("token"));
		req.setAuthorization("Bearer " + strAccessToken);
		req.setContentType("application/json");
		req.setAccept("application/json");
		CrmDialectExtension crmDialectExt = new CrmDialectExtension();
		String organizationUrl = crmDialectExt.getOrganizationUrl(crmConnection);
		String oDataUrl = crmDialectExt.buildDataUrl(organizationUrl, crmConnection.getProperty("ApiVersion"), crmConnection);
		oDataUrl += "EntityDefinitions";
		// Example: the logical name account gives the data URL followed by
		// EntityDefinitions(LogicalName='account').
		req.setUrl(oDataUrl + "(LogicalName='" + logicalName + "')");
		HttpCall query = new HttpCall(req);
		ResponseCollector httpResponse = new ResponseCollector();
		query.setResponseHandler(httpResponse);
		query.execute();
		// The fetched JSON is edited and sent back whole with PUT on the same request object, so
		// the URL and bearer header carry over.
		String jsonResponse = buildEntityPatch(httpResponse.getBody());
		req.setContentType("application/json");
		req.setAccept("application/json");
		req.setMethod("PUT");
		HttpCall request = new HttpCall(req);
		request.setBody(jsonResponse);
		// Only failures of send become a false row; exceptions from earlier steps reach the
		// caller.
		try {
			request.send();
			disconnect(conn);
			sendResponse(context, "ChangeTracking was enabled successfully for the table " + td.getName(), "true");
		} catch (MetadataException e) {
			sendResponse(context, StringUtils.getMessage(e), "false");
		}
	}

	private String buildEntityPatch(String jsonArguments) {
		JsonWriter writer = new JsonWriter();
		writer.setWritable(true);
		writer.load(jsonArguments);
		writer.moveTo("/json");
		// An existing ChangeTrackingEnabled value is overwritten in place; otherwise the field is
		// added at the root.
		if (writer.hasPath("/json/ChangeTrackingEnabled")) {
			writer.moveTo("/json/ChangeTrackingEnabled");
			writer.setValue("true", JsonValueType.BOOLEAN);
		} else {
			writer.writeField("ChangeTrackingEnabled", "true", JsonValueType.BOOLEAN);
		}
		writer.finish();
		return writer.getText();
	}

	/**
	 * A MetadataException while writing the row is swallowed, so the caller never sees it.
	 */
	private void sendResponse(MetadataTableWriter context, String msg, String success) {
		try {
			JavaCallContext callCtx = context.getCallContext();
			callCtx.selectColumns("*");
			context.setProperty("Success", success);
			context.setProperty("Message", msg);
			context.writeRow();
		} catch (MetadataException e) {
		}
	}

	private String getLogicalName(Connection2 crmConnection, EntityMetadata td) {
		// With UseEntityDefinitions the table name serves as the logical name, otherwise the
		// other:logicalname attribute does; both are lower-cased.
		if (crmConnection.getBoolean("UseEntityDefinitions", false)) {
			return td.getName().toLowerCase();
		} else {
			return td.getAttribute("other:logicalname").toLowerCase();
		}
	}

	@Override
	public String getName() {
		return "";
	}

	private static void disconnect(Connection2 connection) {
		try {
			connection.close();
		} catch (Exception e) {
		}
	}

}
