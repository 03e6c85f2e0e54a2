package AltaVia;

import java.util.Hashtable;
import java.util.Vector;

public class EntityDefinitionLoader extends TableListReader implements JsonRecordHandler, ProviderMarker, TableSource
{
	private boolean changeTrackingSupported;
	private boolean hasNextPage = true;
	private boolean nextLinkReceived = false;

	private static final Hashtable<String, String>SYSTEM_ENTITY_NAMES = new Hashtable<>();
	private Hashtable<String, EntityInfo> entityInfoCache = new Hashtable<>();
	static
	{
		SYSTEM_ENTITY_NAMES.put("entities","");
		SYSTEM_ENTITY_NAMES.put("optionsets","");
		SYSTEM_ENTITY_NAMES.put("attributes","");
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
	public void readTables(MetadataTableWriter writer)
			throws MetadataException
	{
		changeTrackingSupported = CrmDialectExtension.supportsChangeTracking(writer);

		loadEntitySetDefinitions(writer);

		super.readTables(writer, new CrmDialectExtension());
	}

	private void loadEntitySetDefinitions(MetadataTableWriter writer)
			throws MetadataException
	{
		super.initialize(writer);

		new CrmDialectExtension().configure(writer, connectionInfo);
		if(!options.getBoolean("__getEntitySetDescriptions", true) && !StringUtils.isNullOrEmpty(options.get("httptestfile")))
			return;

		String selectFields = null;
		if(isRealtimeMode())
			selectFields = "IsCustomEntity,EntitySetName,Description,LogicalName,TableType" + (changeTrackingSupported ? ",ChangeTrackingEnabled" : "");
		else
			selectFields = "IsCustomEntity,EntitySetName,Description" + (changeTrackingSupported ? ",ChangeTrackingEnabled,LogicalName" : "");
		nextUrl = connectionInfo.get("url") + "EntityDefinitions?$select=" + StringUtils.urlEncode(selectFields) + "&$filter=" + StringUtils.urlEncode("IsPrivate eq false");
		while(hasNextPage)
		{
			nextLinkReceived = false;
			fetchPage(writer, nextUrl);

		}
	}

	private void fetchPage(MetadataTableWriter writer, String url) throws MetadataException
	{
		HttpExecutor httpClient = null;
		HttpExchange response = null;
		HttpRequest httpRequest = null;

		String result = null;
		httpRequest = new HttpRequest(connectionInfo, Checks.getHttpOptions(writer));
		httpRequest.setLogger((LogSink)writer.getObject("logger"));
		httpRequest.setHeader("OData-MaxVersion", "4.0");
		httpRequest.setHeader("accept", "application/json");
		httpRequest.setBearerToken(connectionInfo.get("token"));
		httpRequest.setUrl(url);
		response = new HttpExchange(httpRequest);
		httpClient = new HttpExecutor();

		try {
			result = httpClient.send(response,"GET");
			JsonStreamParser parcer = new JsonStreamParser(writer);
			parcer.setRootPath("/json/value");
			parcer.setHandler(this);
			parcer.parse(result);
		}
		catch(MetadataException ex)
		{
			if(response.getStatusCode() == 401)
			{
				throw ExceptionFactory.wrap(ErrorBuilder.builder(StringUtils.getMessage(ex)).setCode(262147).setCategory(ErrorCategory.OAUTH).build(), ex);
			}
			else
				throw ex;
		}
	}

	@Override
	public void addTable(ColumnProperties columnProps)
			throws MetadataException
	{
		String entitySetName = columnProps.get("name").toLowerCase();

		if (isSystemEntity(entitySetName))
		{
			return;
		}

		if (entityInfoCache.containsKey(entitySetName))
		{
			EntityInfo entInfo = entityInfoCache.get(entitySetName);
			columnProps.set("Description",entInfo.getDescription());
			columnProps.set("IsStandardTable",entInfo.isCustomEntity() ? "false" : "true");
			if((changeTrackingSupported) || (isRealtimeMode()))
				columnProps.set("other:logicalname",entInfo.getLogicalName());
			if(isRealtimeMode())
				columnProps.set("other:d365tabletype", entInfo.getTableType());
			if(changeTrackingSupported)
			{
				columnProps.set("other:supportschangetracking", entInfo.getChangeTrackingValue());
			}

		}

		super.addTable(columnProps);
	}

	@Override
	public void onRecord(MetadataTableWriter writer)
			throws MetadataException
	{
		ColumnProperties record = writer.getCurrentRow();
		String entitySetName = record.get("entitysetname");
		String logicalName = record.get("logicalname");
		String description = record.get("description.userlocalizedlabel.label");
		String changeTracking = changeTrackingSupported ? record.get("changetrackingenabled") : null;
		boolean custom = StringUtils.toBoolean(record.get("iscustomentity"), true);
		String tableType = StringUtils.defaultIfEmpty(record.get("tabletype"), "Standard");
		if(!isSystemEntity(entitySetName))
		{
			entityInfoCache.put(entitySetName.toLowerCase(), new EntityInfo(entitySetName, logicalName, description, changeTracking, custom, tableType));
		}
		// the next-page link is taken from the first record of each page
		if(!nextLinkReceived)
		{
			if(!StringUtils.isNullOrEmpty(record.get("@odata.nextLink")))
				nextUrl = record.get("@odata.nextLink");
			else
				hasNextPage = false;
			nextLinkReceived = true;
		}
	}

	class EntityInfo
	{
		private final String entitySetName;
		private final String description;
		private final String logicalName;
		private final String changeTracking;
		private final boolean custom;
		private final String tableType;

		public EntityInfo(String entitySetName, String logicalName, String description, String changeTracking, boolean custom, String type)
		{
			this.entitySetName = entitySetName;
			this.logicalName = logicalName;
			this.description = description;
			this.changeTracking = changeTracking;
			this.custom = custom;
			this.tableType = type;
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

	@Override
	protected void initColumnIndexes()
	{
		super.initColumnIndexes();
		columnIndexes.put("other:logicalname", 16);
		if(isRealtimeMode())
			columnIndexes.put("other:d365tabletype", 17);
	}

	@Override
	protected void fillRow(Vector colValues, ColumnProperties columnProps, String segment1, String segment2)
		throws MetadataException
	{
		super.fillRow(colValues, columnProps, segment1, segment2);

		String changeTracking = changeTrackingSupported ? StringUtils.defaultIfEmpty(columnProps.get("other:supportschangetracking"),"false") : "false";
		colValues.set(15, changeTracking);
		String logicalName = (changeTrackingSupported || isRealtimeMode()) ? StringUtils.defaultIfEmpty(columnProps.get("other:logicalname"), null) : null;
		colValues.add(logicalName);
		if(isRealtimeMode())
		{
			String type = columnProps.get("other:d365tabletype");
			colValues.add(type);
		}
	}

	private boolean isRealtimeMode()
	{
		return ((options == null) || (!StringUtils.equalsIgnoreCase("BATCH",StringUtils.defaultIfEmpty(options.get("CUDMode"),"Batch"))));
	}

	public static boolean isSystemEntity(String entityName)
	{
		return SYSTEM_ENTITY_NAMES.containsKey(entityName.toLowerCase());
	}
}
