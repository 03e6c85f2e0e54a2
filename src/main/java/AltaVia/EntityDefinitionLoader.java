/*
 * Adds entity-set details, fetched from a CRM instance's EntityDefinitions endpoint, to table
 * metadata rows. read records whether change tracking is on, then pages through the endpoint. Each
 * JSON record reaches onRecord, which fills entityInfoCache and picks up the next-page link. The
 * base readWithExtension then runs, and rows passed to processRow drop system entity sets and
 * receive cached values, which fillRow writes into extra columns. hasNextPage, nextLinkReceived
 * and requestUrl are shared between the paging loop and onRecord, so the cache is complete before
 * any row is enriched.
 */
package AltaVia;

import java.util.Hashtable;
import java.util.Vector;

public class EntityDefinitionLoader extends TableMetadataProvider implements TableRowListener, ProviderMarker, JsonRecordHandler
{
	/**
	 * Only the keys are used, and they must be lower case because isSystemEntity lower-cases its
	 * input before the lookup.
	 */
	private static final Hashtable<String, String> SYSTEM_ENTITY_NAMES;
	/**
	 * Keyed by lower-cased entity set name, written by onRecord and read by processRow.
	 */
	private Hashtable<String, EntityInfo> entityInfoCache = new Hashtable<String, EntityInfo>();
	private boolean changeTrackingSupported;
	private boolean hasNextPage = true;
	private boolean nextLinkReceived = false;

	static
	{
		SYSTEM_ENTITY_NAMES = new Hashtable<>();
		SYSTEM_ENTITY_NAMES.put("entities", "");
		SYSTEM_ENTITY_NAMES.put("optionsets", "");
		SYSTEM_ENTITY_NAMES.put("attributes", "");
		SYSTEM_ENTITY_NAMES.put("calendarrules", "");
		SYSTEM_ENTITY_NAMES.put("postregardings", "");
		SYSTEM_ENTITY_NAMES.put("complexcontrols", "");
		SYSTEM_ENTITY_NAMES.put("similarityrules", "");
		SYSTEM_ENTITY_NAMES.put("principalentitymaps", "");
		SYSTEM_ENTITY_NAMES.put("runtimedependencies", "");
		SYSTEM_ENTITY_NAMES.put("timestampdatemappings", "");
		SYSTEM_ENTITY_NAMES.put("languageprovisioningstates", "");
		SYSTEM_ENTITY_NAMES.put("subscriptionsyncentriesoffline", "");
		SYSTEM_ENTITY_NAMES.put("subscriptionsyncentriesoutlook", "");
		SYSTEM_ENTITY_NAMES.put("subscriptionstatisticsofflineset", "");
		SYSTEM_ENTITY_NAMES.put("subscriptionstatisticsoutlookset", "");
		SYSTEM_ENTITY_NAMES.put("subscriptionmanuallytrackedobjects", "");
		SYSTEM_ENTITY_NAMES.put("systemusersyncmappingprofilescollection", "");
		SYSTEM_ENTITY_NAMES.put("teamsyncattributemappingprofilescollection", "");
	}

	@Override
	public void read(MetadataTableWriter mtw) throws MetadataException
	{
		this.changeTrackingSupported = CrmDialectExtension.isChangeTrackingEnabled(mtw);

		this.loadEntitySetDefinitions(mtw);
		super.readWithExtension(mtw, new CrmDialectExtension());
	}

	/**
	 * Load Entity Set definitions from CRM instance
	 * 
	 * @param mtw
	 * @throws MetadataException
	 */
	private void loadEntitySetDefinitions(MetadataTableWriter mtw) throws MetadataException
	{
		super.initialize(mtw);

		new CrmDialectExtension().configure(mtw, connectionProperties);

		/*
		 * Get the flag setting
		 */
		boolean enabled = settings.getBoolean("__getEntitySetDescriptions", true);

		// The fetch is skipped only when the flag is false and an httptestfile setting is present.
		if (enabled || StringUtils.isNullOrEmpty(settings.get("httptestfile")))
		{
			// In batch mode with change tracking, the field list becomes
			// "IsCustomEntity,EntitySetName,Description,ChangeTrackingEnabled,LogicalName".
			// Realtime mode already requests LogicalName, so it is not added twice.
			String fields = this.isRealtimeMode() ? "IsCustomEntity,EntitySetName,Description,LogicalName,TableType" : "IsCustomEntity,EntitySetName,Description";
			fields += this.changeTrackingSupported ? (isRealtimeMode() ? ",ChangeTrackingEnabled" : ",ChangeTrackingEnabled,LogicalName") : "";

			// The url setting is concatenated directly, so its trailing separator decides the
			// path. onRecord later replaces requestUrl with each next link.
			this.requestUrl = connectionProperties.get("url") + "EntityDefinitions?$select=" + StringUtils.urlEncode(fields) + "&$filter=" + StringUtils.urlEncode("IsPrivate eq false");

			this.hasNextPage = true;
			while (this.hasNextPage)
			{
				/* Reset next link flag */
				this.nextLinkReceived = false;
				// During this call, onRecord may clear hasNextPage and replace requestUrl for the
				// following iteration.
				this.fetchPage(mtw, this.requestUrl);
				// a page without records has no next link either
				this.hasNextPage = this.hasNextPage && this.nextLinkReceived;
			}
		}
	}

	private void fetchPage(MetadataTableWriter mtw, String uri) throws MetadataException
	{
		// A fresh request is built for each page, carrying OData JSON headers and the token from
		// connectionProperties.
		HttpRequest hr = new HttpRequest(this.connectionProperties, Checks.getHttpOptions(mtw));
		hr.setLogger((LogWriter) mtw.getObject("logger"));
		hr.addHeader("OData-MaxVersion", "4.0");
		hr.addHeader("accept", "application/json");
		hr.setAuthorization(connectionProperties.get("token"));
		hr.setUrl(uri);

		HttpExchange resp = new HttpExchange(hr);
		RequestExecutor executor = new RequestExecutor();

		try
		{
			String respstr = executor.execute(resp, "GET");

			JsonRowReader reader = new JsonRowReader(mtw);
			// Rows come from the response's "value" array, and with this object as handler each
			// record reaches onRecord.
			reader.setRowPath("/json/value");
			reader.setHandler(this);
			reader.parse(respstr);
		}
		catch (MetadataException rex)
		{
			// A 401 status is rewrapped as an OAUTH-category error with the original kept as
			// cause; other failures are rethrown unchanged.
			if (resp.getStatusCode() == 401)
			{
				throw ExceptionFactory.wrap(ErrorBuilder.builder(StringUtils.getMessage(rex)).setCode(262147).setCategory(ErrorCategory.OAUTH).build(), rex);
			}
			throw rex;
		}
	}

	@Override
	public void processRow(ColumnProperties props) throws MetadataException
	{
		// The row must carry a name, which is lower-cased to match the cache keys.
		String id = props.get("name");
		id = id.toLowerCase();

		// System entity rows never reach super.processRow, so they are dropped. Rows without a
		// cache entry pass through unchanged.
		if (!EntityDefinitionLoader.isSystemEntity(id))
		{
			if (this.entityInfoCache.containsKey(id))
			{
				EntityInfo ei = entityInfoCache.get(id);
				props.set("Description", ei.getDescription());
				// IsStandardTable is the inverse of the record's custom flag.
				props.set("IsStandardTable", ei.isCustomEntity() ? "false" : "true");
				
				// This mirrors the field selection: LogicalName was requested when either
				// condition holds.
				if (this.changeTrackingSupported || this.isRealtimeMode())
				{
					props.set("other:logicalname", ei.getLogicalName());
				}
				
				if (this.isRealtimeMode())
				{
					props.set("other:d365tabletype", ei.getTableType());
				}
				
				if (this.changeTrackingSupported)
				{
					props.set("other:supportschangetracking", ei.getChangeTrackingValue());
				}

			}
			super.processRow(props);
		}
	}

	@Override
	public void onRecord(MetadataTableWriter mtw) throws MetadataException
	{
		ColumnProperties props = mtw.getCurrentRow();
		String entitySetName = props.get("entitysetname");
		String logicalName = props.get("logicalname");
		// The description comes from the flattened path of the user-localized label.
		String description = props.get("description.userlocalizedlabel.label");
		String changeTracking = null;

		if (this.changeTrackingSupported)
		{
			changeTracking = props.get("changetrackingenabled");
		}

		boolean customEntity = StringUtils.toBoolean(props.get("iscustomentity"), true);
		String tableType = StringUtils.defaultIfEmpty(props.get("tabletype"), "Standard");

		// Records without an entity set name are not cached.
		if (entitySetName != null && !EntityDefinitionLoader.isSystemEntity(entitySetName))
		{
			this.entityInfoCache.put(entitySetName.toLowerCase(), new EntityInfo(entitySetName, logicalName, description, changeTracking, customEntity, tableType));
		}

		// the next-page link is taken from the first record of each page
		/*
		 * Get the next link
		 */
		if (!this.nextLinkReceived)
		{

			/*
			 * If the next link is not empty, remember it for the next request.
			 */
			if (!StringUtils.isNullOrEmpty(props.get("@odata.nextLink")))
			{
				// The paging loop fetches this link next. When the first record has no link,
				// hasNextPage is cleared instead, which ends the loop.
				this.requestUrl = props.get("@odata.nextLink");
			}
			else
			{
				/*
				 * No next link, the paging is completed.
				 */
				this.hasNextPage = false;
			}
			/*
			 * Set flag
			 */
			this.nextLinkReceived = true;
		}

	}

	@Override
	protected void initColumnIndexes()
	{
		super.initColumnIndexes();
		// Index 16 assumes the base columns occupy 0 to 15, matching the order in which fillRow
		// appends its values.
		this.columnIndexes.put("other:logicalname", 16);
		if (this.isRealtimeMode())
		{
			this.columnIndexes.put("other:d365tabletype", 17);
		}
	}

	@Override
	protected void fillRow(Vector data, ColumnProperties props, String schema, String fields) throws MetadataException
	{
		super.fillRow(data, props, schema, fields);
		// Column 15 is overwritten rather than appended, and the following add calls land at 16
		// and 17 only if the base fillRow produced exactly 16 values.
		data.set(15, this.changeTrackingSupported ? StringUtils.defaultIfEmpty(props.get("other:supportschangetracking"), "false") : "false");
		data.add((this.changeTrackingSupported || this.isRealtimeMode()) ? StringUtils.defaultIfEmpty(props.get("other:logicalname"), null) : null);
		if (this.isRealtimeMode())
		{
			data.add(props.get("other:d365tabletype"));
		}
	}

	private boolean isRealtimeMode()
	{
		// Null settings count as realtime. Otherwise the mode is realtime unless CUDMode, or the
		// "Batch" fallback supplied for it, equals BATCH ignoring case.
		return this.settings == null || !StringUtils.equalsIgnoreCase("BATCH", StringUtils.defaultIfEmpty(this.settings.get("CUDMode"), "Batch"));
	}

	public static boolean isSystemEntity(String entityName)
	{
		// The lookup ignores case, and the argument must be non-null.
		return SYSTEM_ENTITY_NAMES.containsKey(entityName.toLowerCase());
	}

	/**
	 * Immutable values captured from one EntityDefinitions record and read back by processRow.
	 */
	class EntityInfo
	{
		private final String entitySetName;
		private final String description;
		private final String logicalName;
		private final String changeTracking;
		private final boolean custom;
		private final String tableType;

		public EntityInfo(String entitySetName, String logicalName, String description, String changeTracking, boolean custom, String tableType)
		{
			super();
			this.entitySetName = entitySetName;
			this.logicalName = logicalName;
			this.description = description;
			this.changeTracking = changeTracking;
			this.custom = custom;
			this.tableType = tableType;
		}

		public String getLogicalName()
		{
			return logicalName;
		}
		
		public String getTableType()
		{
			return tableType;
		}

		public String getDescription()
		{
			return description;
		}

		public String getChangeTrackingValue()
		{
			return changeTracking;
		}

		public boolean isCustomEntity()
		{
			return custom;
		}

	}

}
