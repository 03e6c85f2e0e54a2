package AltaVia;

/**
 * The options the Dynamics 365 metadata readers (DynamicsTableLister, EntityMetadataFetcher and
 * RelationshipViewBuilder) work with: where they write, what they ask the Web API for and which columns and
 * views they add. Dynamics365Config gives them from the connection.
 */
public interface FetchSettings {

	/** The writer the rows go to; its "connection" is the Connection2 the requests use. */
	MetadataTableWriter getTableWriter();

	boolean useETags();

	/** The OData version of the service. */
	String getVersion();

	boolean isChangeTrackingEnabled();

	/** The service root URL, ending in "/". */
	String buildRequestUrl() throws MetadataException;

	/** The schema name of the tables and columns. */
	String getDialect();

	String getCatalog();

	boolean useNavigationPropertiesAsViews();

	boolean includeNavigationProperties();

	boolean includeNavigationKeys();

	/** The Authorization header of the requests. */
	String getAuthorizationHeader() throws MetadataException;

	boolean includeFormattedValues();

	boolean useDisplayNames();

	boolean includeLookUpLogicalName();

	/** True for an entity set that is not listed (the system sets). */
	boolean isExcluded(String entitySetName, String tableName);

	boolean getPreciseMetadata();

	/** The hook each written row is handed to, or null. */
	ColumnPostProcessor getSchemaFilter();

	/** The URL-encoded $filter of EntityDefinitions; empty for all entities. */
	String getEntityTypeFilter() throws MetadataException;

	/** The $filter of the attributes. */
	String getAttributeFilter();

	boolean isReadonlyKeysFilterEnabled();

	String[] getSupportedOptions();

	/** The attribute whose column is marked as the time-check column (the last-modified time). */
	String getTimeCheckColumn();

	/** The values the context was handed, such as the "connection" and the "query". */
	java.util.Map<String, Object> getProperties();

	/** True when a view of that name is written already. */
	boolean hasView(String entitySetName, String tableName);
}
