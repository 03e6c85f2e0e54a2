package AltaVia;

import java.util.Hashtable;

/**
 * Base of the handlers that unlink records of two tables (RemoveAssociation): prepare takes the connection
 * ("settings", also "properties"), the inputs of the call ("parameters", names in lower case) and the request
 * values of the connection's dialect ("payload": the service root "url", the "token" and custom headers).
 */
public abstract class BaseHandler {
	protected Connection2 settings;
	protected Connection2 properties;
	protected Hashtable<String, String> parameters = new Hashtable<String, String>();
	protected Hashtable<String, String> payload = new Hashtable<String, String>();
	/** The request properties the procedure's dialect configures. */
	protected ColumnProperties entity;
	/** The service root the entity URLs are built on; the "url" of the payload when not set. */
	protected String baseUrl;
	protected boolean includeNavigationProperties;
	protected boolean bindOnNavigations;
	protected boolean navigationEnabled;
	/** The service root the procedure's dialect gives. */
	protected String serviceRoot;
	private String dateFormat = "yyyy-MM-dd";

	/** The name of the handler. */
	public abstract String getName();

	/** The name of the procedure the handler runs; its name by default. */
	public String getProcedureName() {
		return getName();
	}

	/** The prefix of the handler's name; none by default. */
	public String getPrefix() {
		return "";
	}

	public abstract void handle(MetadataTableWriter writer) throws MetadataException;

	/** Runs the handler for the call the writer holds. */
	public void execute(MetadataTableWriter writer) throws MetadataException {
		handle(writer);
	}

	/** Describes the handler's result to the writer before it runs; nothing by default. */
	public void onMetadata(MetadataTableWriter writer) throws MetadataException {
	}

	protected void prepare(MetadataTableWriter writer) throws MetadataException {
		// Both fields hold the same connection object, so a subclass may read either.
		settings = properties = (Connection2) writer.getObject("connection");
		parameters.clear();
		// Inputs whose value is null are left out. Names are stored in lower case, so lookups must
		// use lower-case names.
		for (String name : writer.getNames()) {
			if (writer.getString(name) != null)
				parameters.put(name.toLowerCase(), writer.getString(name));
		}
		entity = writer.createProperties();
		EditionHelper.getHandler(settings).configure(writer, entity);
		// A new table on each call, so no value from an earlier call stays.
		payload = new Hashtable<String, String>();
		for (String name : entity.getNames()) {
			for (int i = 0; i < entity.getCount(name); i++) {
				if (entity.getValueAt(name, i) != null)
					payload.put(i == 0 ? name : name + "#" + (i + 1), entity.getValueAt(name, i));
			}
		}
		// Cleared on each call, so the payload's "url" is used unless this call sets a root again.
		baseUrl = null;
		// Runs last, after parameters and payload are filled, so an override can read them.
		onMetadata(writer);
	}

	/** The URL of the table's entity set on the service root; for a navigation view, the URL it names (other:TableHref). */
	protected String buildEntityUrl(String base, String table, MetadataTableWriter writer, boolean navigation) throws MetadataException {
		EntityMetadata metadata = Checks.findTable(settings, table, true);
		// For a navigation view the base is not used.
		return navigation ? metadata.getAttribute("other:TableHref") : base + metadata.getAttribute("other:entitysetname");
	}

	/** The OData version of the service: the Dynamics 365 Web API speaks 4.0. */
	protected double getVersion() {
		return 4.0;
	}

	/** Adds the key values to the payload. */
	protected void addKeyFields(Hashtable<String, String> target, ColumnCollection keys) {
		// Key values replace payload entries of the same name. A null value makes Hashtable throw.
		target.putAll(keys);
	}

	protected String getDateFormat() {
		return dateFormat;
	}

	protected void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	protected String getDateTimeFormat() {
		return "yyyy-MM-dd'T'HH:mm:ss'Z'";
	}

	protected String getTimeFormat() {
		return "HH:mm:ss";
	}
}
