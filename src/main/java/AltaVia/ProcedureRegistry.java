/*
 * Central setup for the provider. A static block fills DEFAULT_SETTINGS through configure and maps
 * upper-case procedure names to the classes that implement them. createProvider assembles a data
 * source for a connection: both modes wrap BaseMetadata in CachedMetadata and build a DataProvider
 * on it, and batch mode adds a BatchDataProvider around that.
 */
package AltaVia;

import java.util.Hashtable;

public class ProcedureRegistry {
   /**
    * Keys are upper-case dotted names. Several names may map to the same class, and the class is
    * stored, not an instance.
    */
   public static final Hashtable<String, Class> REGISTRY = new Hashtable<>();
   /**
    * Always null; no fallback map is built.
    */
   public static final Hashtable<String, Class> FALLBACK_REGISTRY = null;
   /**
    * Filled once by the static block through configure, and shared by every caller of this class.
    */
   public static final SettingsMap DEFAULT_SETTINGS = new SettingsMap();

   public static DataSource createProvider(ConnectionSettings settings, ProviderMode mode) throws MetadataException {
      if (mode == ProviderMode.BATCH) {
         BaseMetadata metadata = new BaseMetadata(settings, null);
         CachedMetadata cachedMetadata = new CachedMetadata(settings, metadata);
         DataProvider provider = new DataProvider(settings, cachedMetadata);
         // setEnabled is applied to the object held by BatchConfig.DEFAULT before that object is
         // handed to the batch provider.
         BatchConfig batchConfig = BatchConfig.DEFAULT;
         batchConfig.setEnabled(true);
         return new BatchDataProvider(settings, provider, batchConfig);
      } else {
         // Any other mode, including null, gets the plain DataProvider over cached metadata.
         BaseMetadata metadata = new BaseMetadata(settings, null);
         CachedMetadata cachedMetadata = new CachedMetadata(settings, metadata);
         return new DataProvider(settings, cachedMetadata);
      }
   }

   public static void configure(SettingsMap settings) {
      // Put into the map before applyDefaults is called with this same option and the same map.
      settings.put(ProviderOption.CustomizedSysTableColumns, new String[]{"ColumnType=other:odatacolumntype", "AlternateKeyGroups=other:alternatekeygroups"});
      ProviderSettingsUtil.applyDefaults(settings, new ProviderOption[]{ProviderOption.CustomizedSysTableColumns});
      settings.put(ProviderOption.UseOAuth, "*");
      settings.put(ProviderOption.NormalizationOptions, NormalizationOptions.DEFAULT);
      // Three date patterns, from a full timestamp down to a plain date.
      settings.put(ProviderOption.PreferredDateFormats, new String[]{"yyyy-MM-dd'T'HH:mm:ss.fffzzz", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"});
      settings.put(ProviderOption.PseudoColumns, new String[]{"Filter", "QueryOptions", "InlineColumns", "InlineData", "DirectUrl", "DeltaToken"});
      settings.put(ProviderOption.AllowListExtraColumns, Boolean.valueOf(true));
      settings.put(ProviderOption.BinaryDataFormat, "BASE64");
      settings.put(ProviderOption.UseGMTForDates, Boolean.valueOf(true));
      settings.put(ProviderOption.HasEmbeddedOAuthToken, Boolean.valueOf(true));
      settings.put(ProviderOption.QueryFullMetadata, new String[]{"Tables", "Views", "Columns", "Procedures", "SPParameters"});
      settings.put(ProviderOption.KeyProperties, new String[]{"AzureTenant"});
      settings.put(ProviderOption.CreateSchemaProcedures, new String[]{"CreateSchema.RSB"});
      settings.put(ProviderOption.DeleteOptimizationBehavior, "BULK");
      settings.put(ProviderOption.UpdateOptimizationBehavior, "BULK");
      settings.put(ProviderOption.AllowAdvancedBatch, Boolean.valueOf(true));
      settings.put(ProviderOption.ReportTimeCheckColumn, Boolean.valueOf(true));
      settings.put(ProviderOption.SourceResolvesBatchSize, Boolean.valueOf(true));
      // Extension points are given as classes; the update and delete key-column providers share
      // one class.
      settings.put(ProviderOption.ProviderOptionsExtensionClass, ProviderOptionsExtension.class);
      settings.put(ProviderOption.UpdateQueryKeyColumnProvider, QueryKeyColumnProvider.class);
      settings.put(ProviderOption.DeleteQueryKeyColumnProvider, QueryKeyColumnProvider.class);
      settings.put(ProviderOption.EmbeddedCredentialProvider, EmbeddedCredentialSource.class);
   }

   static {
      // Settings are configured before any name is registered, and both happen once, when the
      // class is loaded.
      configure(DEFAULT_SETTINGS);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.LISTPROCEDURES", ListProcedures.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.LISTPROCEDUREPARAMS", ListProcedureParams.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.EXECPROCEDURE", StoredProcedure.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.TESTCONNECTION", TestConnection.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.EXECUTESEARCH", ChangeTrackingSelect.class);
      // The update, insert and delete names all map to DynamicsStatement.
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.EXECUTEUPDATE", DynamicsStatement.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.EXECUTEINSERT", DynamicsStatement.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.EXECUTEDELETE", DynamicsStatement.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.LISTCOLUMNS", ModifiedDateColumns.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.LISTTABLES", EntityDefinitionLoader.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.LISTVIEWS", ListViews.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.GETOAUTHACCESSTOKEN", GetOAuthAccessToken.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.GETOAUTHAUTHORIZATIONURL", GetOAuthAuthorizationUrl.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.GETADMINCONSENTURL", GetAdminConsentUrl.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.LISTNAVIGATIONS", ListNavigations.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.CREATEASSOCIATIONS", CreateAssociationProcedure.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.REMOVEASSOCIATIONS", CommandRunner.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.ENABLECHANGETRACKING", ChangeTrackingEnabler.class);
      REGISTRY.put("RSSBUS.DYNAMICS365ADOOPS.LISTASSOCIATIONS", ListAssociations.class);
      // This entry and the next use prefixes different from those of the other entries.
      REGISTRY.put("RSSBUS.PICKLISTADOOPS.EXECUTESEARCH", PicklistExecuteSearch.class);
      REGISTRY.put("COREOPS.CREATESCHEMA", CreateSchema.class);
   }
}
