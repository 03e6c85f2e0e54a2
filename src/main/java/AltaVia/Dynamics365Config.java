/*
 * Supplies the settings that metadata fetching reads from a web-service entity API. Most values
 * come from the connection object stored in the table writer under "connection". Each of the three
 * fetch methods hands this object to a helper that does the work. The getters for the request URL,
 * authorization header, filters and flags are what such a helper can read back. Several flag
 * getters catch any exception and return false, while others let exceptions propagate.
 */
package AltaVia;

public class Dynamics365Config implements FetchSettings {

	private MetadataTableWriter context;
	private Connection2 connection;

	
	/**
	 * The writer's "connection" object is cast once and kept. A non-Connection2 value throws
	 * ClassCastException, and later changes to the writer's entry are not seen.
	 */
	public Dynamics365Config(MetadataTableWriter context) throws MetadataException {
		this.context = context;
		this.connection = (Connection2) this.context.getObject("connection");
	}
	
	public void fetchTables() throws MetadataException {
		new DynamicsTableLister(this).fetchTables();
	}
	
	public void loadRelationships() throws MetadataException {
		new RelationshipViewBuilder(this).loadRelationships();
	}
	
	public void fetchEntities() throws MetadataException {
		new EntityMetadataFetcher(this).fetchEntities();
	}

	/**
	 * Unlike the other flags, this passes true as the default to getBoolean. It still yields false
	 * if the lookup throws.
	 */
	@Override
	public boolean useETags() {
		try {
			return connection.getBoolean("useetags", true);
		} catch(Exception e) {
			return false;
		}
	}

	@Override
	public String getVersion() {
		return "4.0";
	}

	/**
	 * Has no try block, so a failing lookup propagates, unlike the guarded flags.
	 */
	@Override
	public boolean isChangeTrackingEnabled() {		
		return connection.getBoolean("EnableChangeTracking", false);
	}

	@Override
	public String buildRequestUrl() throws MetadataException {
		// The organization URL is resolved first and then combined with the ApiVersion property to
		// form the data URL.
		CrmDialectExtension dialect = new CrmDialectExtension();
		String organizationUrl = dialect.getOrganizationUrl(connection);
		return dialect.buildDataUrl(organizationUrl, connection.getProperty("ApiVersion"), connection);
	}
	
	@Override
	public String getDialect() {
		return "CData";
	}
	
	@Override
	public String getCatalog() {
		// Falls back to the fixed name "Dynamics365" if getCatalog throws.
		try {
			return connection.getCatalog();
		} catch(Exception e) {
			return "Dynamics365";
		}
	}

	@Override
	public boolean useNavigationPropertiesAsViews() {
		try {
			return connection.getBoolean("NavigationPropertiesAsViews", false);
		} catch(Exception e) {
			return false;
		}
	}
	
	@Override
	public boolean includeNavigationProperties() {
		try {
			return connection.getBoolean("IncludeNavigationProperties", false);
		} catch(Exception e) {
			return false;
		}
	}
	
	@Override
	public boolean includeNavigationKeys() {
		try {
			return connection.getBoolean("IncludeNavigationKeys", false);
		} catch(Exception e) {
			return false;
		}
	}

	@Override
	public MetadataTableWriter getTableWriter() {
		return context;
	}

	@Override
	public String getAuthorizationHeader() throws MetadataException {
		return "Bearer " + connection.getProperty("oauthaccesstoken");
	}

	@Override
	public boolean includeFormattedValues() {
		return connection.getBoolean("IncludeFormattedValues", false);
	}

	@Override
	public boolean useDisplayNames() {
		return connection.getBoolean("UseDisplayNames", false);
	}

	@Override
	public boolean includeLookUpLogicalName() {
		return connection.getBoolean("IncludeLookUpLogicalName", false);
	}

	/**
	 * Only the schema is tested; the table argument is ignored.
	 */
	@Override
	public boolean isExcluded(String schema, String table) {
		return EntityDefinitionLoader.isSystemEntity(schema);
	}

	@Override
	public boolean getPreciseMetadata() {
		return StringUtils.parseBoolean(connection.getProperty("GetPreciseMetadata"), false);
	}

	@Override
	public ColumnPostProcessor getSchemaFilter() {
		return null;
	}

	@Override
	public String getEntityTypeFilter() throws MetadataException {
		// An empty EntityTypes means "ALL", which returns "" (no filter). "PRIVATE" returns the
		// URL-encoded "IsPrivate eq true", and the remaining accepted value gives "IsPrivate eq
		// false". A value the check rejects throws error 327683.
		String entityTypes = StringUtils.defaultIfEmpty(connection.getProperty("EntityTypes"), "ALL");
		if (!StringUtils.contains(new String[] { "PUBLIC", "PRIVATE", "ALL" }, entityTypes, true)) {
			throw ExceptionFactory.create(327683,
					"The value '{0}' is not allowed for the connection property '{1}'. The allowed values are '{2}'",
					entityTypes, "EntityTypes", "PUBLIC,PRIVATE, ALL");
		}

		if (StringUtils.equalsIgnoreCase(entityTypes, "ALL"))
			return "";
		
		else if (StringUtils.equalsIgnoreCase(entityTypes, "PRIVATE")) {
			return StringUtils.urlEncode("IsPrivate eq true");
		}
		else {
			return StringUtils.urlEncode("IsPrivate eq false");
		}
	}

	@Override
	public String getAttributeFilter() {
		boolean returnNonValid = connection.getBoolean("ReportNonValidODataAttributes", false);
		// True only when HTTPTestFile is set and hideInheritedColumns is not turned off. Otherwise
		// inherited attributes stay in the filter.
		boolean hideInheritedColumns = !StringUtils.isNullOrEmpty(connection.getProperty("HTTPTestFile")) && connection.getBoolean("hideInheritedColumns", true); 
		
		StringBuilder filter = new StringBuilder();
		
		// exclude non-valid OData attributes unless configured to report them
		if (!returnNonValid) {
			filter.append("IsValidODataAttribute eq true");
			if (!hideInheritedColumns) {
				// The closing parenthesis is appended before the opening one is inserted at index
				// 0, giving "(IsValidODataAttribute eq true or InheritsFrom ne null)". With
				// default settings and no HTTPTestFile, the full result is that group followed by
				// " and AttributeType ne 'ManagedProperty' and AttributeType ne 'PartyList'".
				filter.append(" or InheritsFrom ne null)").insert(0, "(");
			}			
			filter.append(" and ");
		}
		
		// always exclude ManagedProperty and PartyList attributes
		filter.append("AttributeType ne 'ManagedProperty'").append(" and ").append("AttributeType ne 'PartyList'");		
		
		return filter.toString();
	}

	@Override
	public boolean isReadonlyKeysFilterEnabled() {
		// The result is inverted. The filter is enabled only when readonlykeys parses to false; an
		// unset value defaults to true and leaves it disabled.
		return !StringUtils.parseBoolean(connection.getProperty("readonlykeys"), true);
	}

	@Override
	public String[] getSupportedOptions() {
		return Dynamics365Options.SUPPORTED_OPTIONS;
	}

	/** The Dataverse attribute of every entity that holds its last-modified time. */
	@Override
	public String getTimeCheckColumn() {
		return "modifiedon";
	}

	@Override
	public boolean hasView(String entitySetName, String tableName) {
		// A linear scan of the writer's rows. entitySetName is not used; TableType must equal
		// "VIEW" exactly, and the table name is compared ignoring case.
		for (ColumnProperties row : context.getRows()) {
			if ("VIEW".equals(row.get("TableType")) && StringUtils.equalsIgnoreCase(row.get("TableName"), tableName))
				return true;
		}
		return false;
	}

	@Override
	public java.util.Map<String, Object> getProperties() {
		// The map is case-insensitive, so writer names differing only in case collapse into one
		// entry and the later one wins.
		java.util.Map<String, Object> values = new java.util.TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		for (String name : context.getNames())
			values.put(name, context.getObject(name));
		return values;
	}


}
