/*
 * Names the options a provider can give the driver framework; ProviderSettingsUtil.applyDefaults
 * keeps the options it is given in a settings map and drops all others, which leaves those at the
 * framework's defaults.
 */
package AltaVia;

/**
 * The settings a provider gives the driver framework (see ProcedureRegistry.configure).
 */
public enum ProviderOption {
	CustomizedSysTableColumns, UseOAuth, NormalizationOptions, PreferredDateFormats, PseudoColumns, AllowListExtraColumns,
	BinaryDataFormat, UseGMTForDates, HasEmbeddedOAuthToken, QueryFullMetadata, KeyProperties, CreateSchemaProcedures,
	DeleteOptimizationBehavior, UpdateOptimizationBehavior, AllowAdvancedBatch, ReportTimeCheckColumn,
	SourceResolvesBatchSize, ProviderOptionsExtensionClass, UpdateQueryKeyColumnProvider, DeleteQueryKeyColumnProvider,
	EmbeddedCredentialProvider, AllowDateLiterals
}
