package AltaVia;

import java.util.Map;

/**
 * Base of the operations that link records of two tables (CreateAssociation): prepare takes the connection and the
 * inputs from the writer, and the request parameters from the connection's dialect (EditionHelper.getHandler).
 */
public abstract class BaseOperation {
	protected Connection2 connection;
	/** The connection, whose properties switch the procedure's features on. */
	protected Connection2 connectionProperties;
	/** The writer of the call: its inputs and its result rows. */
	protected MetadataTableWriter source;
	protected OperationParameters parameters;
	protected ColumnProperties options;
	/** The service root the entity URLs are built on; the "url" parameter when not set. */
	protected String baseUrl;
	protected boolean includeNavigation;
	protected boolean bindOnNavigations;
	protected boolean associationMode;
	/** The service root the procedure's dialect gives. */
	protected String serviceRoot;
	private String dateFormat = "yyyy-MM-dd";
	private String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private String timeFormat = "HH:mm:ss";

	/** The prefix of the operation's name. */
	public abstract String getPrefix();

	public abstract void execute(MetadataTableWriter target) throws MetadataException;

	protected void prepare(MetadataTableWriter writer) throws MetadataException {
		// Both fields hold the same connection object.
		connection = connectionProperties = (Connection2) writer.getObject("connection");
		source = writer;
		options = writer.createProperties();
		// The dialect fills the options before OperationParameters is built from them, so the
		// order matters.
		EditionHelper.getHandler(connection).configure(writer, options);
		parameters = new OperationParameters(options);
		// Cleared on each prepare, so a root set by an earlier call is never reused.
		baseUrl = null;
	}

	/** The URL of the table's entity set on the service root. */
	protected String resolveTableUrl(String base, String table, MetadataTableWriter writer, boolean skipNulls) throws MetadataException {
		// The entity set name is appended with no separator, so base must end in "/", as a service
		// root does.
		return base + Checks.findTable(connection, table, true).getAttribute("other:entitysetname");
	}

	/** The OData version of the service: the Dynamics 365 Web API speaks 4.0. */
	protected double getODataVersion() {
		return 4.0;
	}

	/** Adds the values to the parameters. */
	protected void mergeParameters(OperationParameters target, Map<String, String> values) {
		// Values are set one entry at a time; the last value written for a key stays.
		for (Map.Entry<String, String> value : values.entrySet())
			target.setValue(value.getKey(), value.getValue());
	}

	protected String getDateFormat() {
		return dateFormat;
	}

	protected void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	protected String getDateTimeFormat() {
		return dateTimeFormat;
	}

	protected String getTimeFormat() {
		return timeFormat;
	}
}
