/*
 * Resolves a system table name, compared case-insensitively, to a new instance of the matching
 * table class. The context is then attached to the table, and initialize is called before it is
 * returned. An unknown name raises a CORE error saying the table does not exist. sys_instructions
 * is matched only while the resource loader reports instructions.md.
 */
package AltaVia;

/**
 * The table list used within the information tables (sys_tables, etc).
 *
 */
class SystemTableFactory {
	
	/**
	 * Retrieve a table object, if one is available. This checks if the table
	 * name is mapped.
	 */
	public SystemTable createSystemTable(String catalog, String schema, String tablename, ConnectionContext context) throws Exception {
		SystemTable entry = null;
		// Every branch creates a fresh object, so each call returns its own table instance rather
		// than a shared one.
		if (StringUtils.equalsIgnoreCase("sys_catalogs", tablename)) {
			entry = new CatalogsTable();
		} else if (StringUtils.equalsIgnoreCase("sys_schemas", tablename)) {
			entry = new SchemasTable();
		} else if (StringUtils.equalsIgnoreCase("sys_tables", tablename)) {
			entry = new TablesTable();
		} else if (StringUtils.equalsIgnoreCase("sys_procedures", tablename)) {
			entry = new ProceduresTable();
		} else if (StringUtils.equalsIgnoreCase("sys_functions", tablename)) {
			entry = new FunctionsTable();
		} else if (StringUtils.equalsIgnoreCase("sys_tablecolumns", tablename)) {
			entry = new TableColumnsTable();
		} else if (StringUtils.equalsIgnoreCase("sys_keycolumns", tablename)) {
			entry = new KeyColumnsTable();
		} else if (StringUtils.equalsIgnoreCase("sys_primarykeys", tablename)) {
			entry = new PrimaryKeysTable();
		} else if (StringUtils.equalsIgnoreCase("sys_foreignkeys", tablename)) {
			entry = new ForeignKeysTable();
		} else if (StringUtils.equalsIgnoreCase("sys_procedureparameters", tablename)) {
			entry = new ProcedureParametersTable();
		} else if (StringUtils.equalsIgnoreCase("sys_functionparameters", tablename)) {
			entry = new FunctionParametersTable();
		} else if (StringUtils.equalsIgnoreCase("sys_indexes", tablename)) {
			entry = new IndexesTable();
		} else if (StringUtils.equalsIgnoreCase("sys_connection_properties", tablename) ||
				StringUtils.equalsIgnoreCase("sys_connection_props", tablename) ) {
			// Both sys_connection_properties and the shorter sys_connection_props resolve to the
			// same table class.
			entry = new ConnectionPropertiesTable();
		} else if (StringUtils.equalsIgnoreCase("sys_tableTypes", tablename)) {
			// The comparison ignores case, so sys_tabletypes matches this mixed-case name as well.
			entry = new TableTypesTable();
		} else if (StringUtils.equalsIgnoreCase("sys_sqlinfo", tablename)) {
			entry = new SqlInfoTable();
		} else if (StringUtils.equalsIgnoreCase("sys_querystats", tablename)) {
			entry = new QueryStatsTable();
		} else if (StringUtils.equalsIgnoreCase("sys_syncstatus", tablename)) {
			entry = new SyncStatusTable();
		} else if (StringUtils.equalsIgnoreCase("sys_identity", tablename)) {
			entry = new IdentityTable();
		} else if (StringUtils.equalsIgnoreCase("sys_options", tablename)) {
			entry = new OptionsTable();
		} else if (StringUtils.equalsIgnoreCase("sys_information", tablename)) {
			entry = new InformationTable();
		} else if (StringUtils.equalsIgnoreCase("sys_schema_files", tablename)) {
			entry = new SchemaFilesTable();
		} else if (StringUtils.equalsIgnoreCase("sys_connection_hierarchy", tablename)) {
			entry = new ConnectionHierarchyTable();
		} else if (StringUtils.equalsIgnoreCase("sys_lastresultinfo", tablename)) {
			entry = new LastResultInfoTable();
		} else if (StringUtils.equalsIgnoreCase("sys_querymetrics", tablename)) {
			entry = new QueryMetricsTable();
		} else if (StringUtils.equalsIgnoreCase("sys_auth_schemes", tablename)) {
			entry = new AuthSchemesTable();
		} else if (StringUtils.equalsIgnoreCase("sys_instructions", tablename) &&
				ResourceLoader.getInstance().exists("instructions.md")) {
			// Without an instructions.md resource, the sys_instructions name falls through to the
			// does-not-exist error below.
			entry = new InstructionsTable();
		} else {
			// {0} is filled with the requested name as given.
			throw ExceptionFactory.create(ErrorCategory.CORE,
					"The table [{0}] does not exist.", new Object[]{tablename});
		}
		// entry is non-null here because every branch that does not throw assigns it; the context
		// is set before initialize is called.
		entry.setContext(context);
		entry.initialize();
		return entry;
	}
}
