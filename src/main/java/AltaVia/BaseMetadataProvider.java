package AltaVia;

import java.util.ArrayList;

/**
 * The columns operation of an OData provider. configure prepares it through the connection's handler
 * (initWithHandler): the handler checks and fills the request properties, configureQuery states what the
 * service evaluates, and addDateColumns names the candidates for the time-check column (the last-modified
 * time a replication compares to find changed rows), in order of preference.
 */
public abstract class BaseMetadataProvider {
	/** Whether the columns carry the entity's ETag. */
	protected boolean useETags;
	/** The request properties the handler filled. */
	protected ColumnProperties properties;
	protected QueryOptions queryOptions;
	protected ArrayList<DateColumn> dateColumns;

	public abstract void configure(MetadataTableWriter writer) throws MetadataException;

	protected void initWithHandler(MetadataTableWriter writer, ConnectionHandler handler) throws MetadataException {
		properties = writer.createProperties();
		handler.configure(writer, properties);
		queryOptions = new QueryOptions();
		configureQuery(queryOptions);
		dateColumns = new ArrayList<DateColumn>();
		addDateColumns(dateColumns);
	}

	protected void configureQuery(QueryOptions query) throws MetadataException {
	}

	protected void addDateColumns(ArrayList<DateColumn> result) {
	}
}
