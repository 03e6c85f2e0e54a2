/*
 * MariaDB JDBC provider: it declares required settings, builds and parses mariadb URLs, lists
 * catalogs and schemas, supplies the type table used for DDL, and adjusts how values are read and
 * converted. Staging works in two steps. copyTableStructure recreates a table's DDL under a
 * normalized staging name. mergeTable then reads the target's columns, marks key columns via
 * MergeKeys, and executes the statement built by sqlGenerator. Every metadata call first ensures a
 * connection.
 */
package AltaVia;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MariaDbPlatform extends JdbcProvider
{
	/**
	 * These prefixes are stripped by parseConnectionUrl before the rest is parsed.
	 */
	private static final String[] URL_PREFIXES = new String[] { "jdbc:mariadb:" };

	public MariaDbPlatform(ConnectionSettings connSettings)
	{
		super(connSettings);
	}

	@Override
	public ProviderSettings getSettings()
	{
		// The result is stored in the inherited settings field as well as returned. Both database
		// and server are required, and staging support is advertised.
		settings = super.getSettings();
		settings.requiredProperties = new String[] { "database", "server" };
		settings.supportsStaging = true;
		return settings;
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception
	{
		ensureConnected();
		log("Invoking getCatalogs()", 5);
		return toCatalogs(new MetadataRow(connection.getMetaData().getCatalogs()));
	}

	@Override
	public SchemaInfo[] getSchemas(String catalogName) throws Exception
	{
		ensureConnected();
		log(StringUtils.format("Invoking getSchemas({0})",
				new String[] { catalogName }), 5);
		// A null schema pattern in JDBC getSchemas means no schema filter, so only the catalog
		// restricts the result.
		return toSchemas(new MetadataRow(connection.getMetaData().getSchemas(catalogName, null)),
				catalogName);
	}

	@Override
	public void mergeTable(TableName sourceTable, TableName targetTable, AlterOptions options)
			throws Exception
	{
		if (!supportsMerge()) {
			throw new UnsupportedFeatureException(
					Messages.format("The merge operation is not supported in {0} data base.", new Object[] { getPlatformName() }));
		}

		// Only the target is normalized; the source table is qualified exactly as given.
		String tableName = normalizeIdentifier(targetTable.getName());

		TableName nativeTargetTable = TableName.builder(
				normalizeIdentifier(targetTable.getCatalog()), normalizeIdentifier(targetTable.getSchema()), tableName).build();

		ColumnInfo[] columnInfos = getColumns(nativeTargetTable.getCatalog(), nativeTargetTable.getSchema(),
		nativeTargetTable.getName(), null);

		List<String> allColumns = new ArrayList();
		List<Integer> pkColumnIndexes = new ArrayList();
		int i = 0;
		// Column names are kept in metadata order with zero-based key positions. For example,
		// columns id, name and ts with key id give allColumns [id, name, ts] and pkColumnIndexList
		// [0].
		for (ColumnInfo columnInfo : columnInfos)
		{
			allColumns.add(columnInfo.getName());
			if (MergeKeys.isKeyColumn(columnInfo, options)) {
				pkColumnIndexes.add(Integer.valueOf(i));
			}
			i++;
		}
		// The list is unboxed into the int array that buildMergeStatement takes.
		int[] pkColumnIndexList = new int[pkColumnIndexes.size()];
		for (int j = 0; j < pkColumnIndexList.length; j++) {
			pkColumnIndexList[j] = pkColumnIndexes.get(j);
		}

		String mergeStr = sqlGenerator.buildMergeStatement(getQualifiedTableName(nativeTargetTable),
				getQualifiedTableName(sourceTable), allColumns, pkColumnIndexList);

		QueryCommand command = new QueryCommand(new QueryText(mergeStr, null, QueryKind.UNKNOWN), 1);

		execute(command, null, 0);
	}

	@Override
	public TableName copyTableStructure(TableName table, TableName stagingTable,
			boolean replaceTable, AlterOptions options)
			throws Exception
	{
		String tableName = normalizeIdentifier(stagingTable.getName());

		TableName tempdestTable = TableName.builder(
				normalizeIdentifier(stagingTable.getCatalog()), normalizeIdentifier(stagingTable.getSchema()), tableName).build();


		String safeTableName = getQualifiedTableName(tempdestTable);


		// Without replaceTable, no drop is issued before the CREATE runs.
		if (replaceTable)
		{
			String dropTableDDL = "DROP TABLE IF EXISTS " + safeTableName;
			QueryCommand command = new QueryCommand(new QueryText(dropTableDDL, null, QueryKind.UNKNOWN), 1);


			execute(command, null, 0);
		}

		String ddl = null;
		MetadataRow rows = null;
		try
		{
			// MariaDB returns the source table's full DDL in the "Create Table" column.
			rows = executeQuery("SHOW CREATE TABLE " + getQualifiedTableName(table), null);
			if (rows.next())
			{
				String createDdl = rows.getString("Create Table");
				if (StringUtils.isNullOrEmpty(createDdl)) {
					throw new MetadataException(getPlatformName(), Messages.format(
							"Failed to create the temp table '{0}'. Error message: [{1}].",
							new Object[] { safeTableName, StringUtils.format("Unable to retrieve the create table information for the original table '{0}'.", table.getFullName()) }));
				}
				ddl = rewriteCreateTable(createDdl, safeTableName);
			}
		}
		finally
		{
			// Rows are closed even when the empty-DDL exception is thrown.
			if (rows != null) {
				rows.close();
			}
		}
		QueryCommand command = new QueryCommand(new QueryText(ddl, null, QueryKind.UNKNOWN), 1);
		execute(command, null, 0);

		// The normalized name is returned, so later calls such as mergeTable see the same
		// identifier that was created.
		return tempdestTable;
	}

	@Override
	public String getPlatformName()
	{
		return "Maria";
	}

	@Override
	protected DriverProvider loadDriver(String url, String user, HashMap<String, String> driverProperties)
			throws Exception
	{
		// The URL and driver properties are not consulted; the driver is chosen by class name
		// only.
		return DriverProvider.forClassName("org.mariadb.jdbc.Driver");
	}

	@Override
	protected SqlTransformer createDialect()
	{
		return new SqlTransformer(this, true, true);
	}

	@Override
	protected String getDefaultCatalog(MetadataRow row) throws Exception
	{
		// The default catalog is read from the row's TABLE_CATALOG column.
		return row.getString("TABLE_CATALOG");
	}

	@Override
	protected String buildConnectionUrl(HashMap<String, String> options)
			throws Exception
	{
		StringBuffer buffer = new StringBuffer();
		String server = options.get("server");
		if ((server != null) && (server.length() > 0))
		{
			buffer.append("jdbc:mariadb://");
			buffer.append(server).append(":");

			String port = options.get("port");
			if ((port != null) && (port.length() > 0))
			{
				buffer.append(port).append("/");

				String database = options.get("database");
				if ((database != null) && (database.length() > 0)) {
					buffer.append(database).append("?");
				}
				String userName = options.get("user");
				if ((userName != null) && (userName.length() > 0)) {
					buffer.append("user=").append(userName).append("&");
				}
				String password = options.get("password");
				if ((password != null) && (password.length() > 0)) {
					buffer.append("password=").append(password);
				}
				return buffer.toString();
			}
			// The server is checked first, so a missing server reports the server message even
			// when the port is also missing.
			throw new MetadataException(getPlatformName(), "To connect please provide a value for port.");
		}
		throw new MetadataException(getPlatformName(), "You must provide a server to connect.");
	}

	@Override
	protected String buildMaxQuery(String columnName, String catalog, String schema, String tableName)
			throws Exception
	{
		// The column name is backtick-quoted and reused as the alias: column ts yields "SELECT
		// MAX(`ts`) AS `ts` FROM" followed by the qualified table.
		return StringUtils.format("SELECT MAX(`{0}`) AS `{0}` FROM {1}", new String[] { columnName, getQualifiedTableName(TableName.builder(catalog, schema, tableName).build() ) });
	}

	@Override
	public Object convertValue(Object value, int fromType, int length)
			throws Exception
	{
		// 66647 is the code loadTypes gives the VARCHAR(36) entry with local name UUID, so such
		// values are returned as their string form.
		if (fromType == 66647) {
			return value.toString();
		}
		return super.convertValue(value, fromType, length);
	}

	@Override
	protected int normalizeSqlType(int sqlType)
	{
		// 2004 is java.sql.Types.BLOB, returned unchanged instead of going through the base
		// normalization.
		if (sqlType == 2004) {
			return 2004;
		}
		return super.normalizeSqlType(sqlType);
	}

	// Replaces the table name that follows "CREATE TABLE" in an existing DDL statement.
	private String rewriteCreateTable(String existingDDL, String destTable)
			throws Exception
	{
		// The tokenizer requires the DDL to start with CREATE TABLE and skips the original name
		// using the dialect quote character. Everything after that name is kept verbatim behind
		// the new name.
		SqlTokenizer validator = new SqlTokenizer(existingDDL);
		validator.expect("CREATE");
		validator.expect("TABLE");
		SqlParsing.skipIdentifier(validator, sqlGenerator.getQuoteChar());

		String extraString = existingDDL.substring(validator.getPosition());
		return "CREATE TABLE " + destTable + " " + extraString;
	}

	@Override
	protected Object readValue(ResultSet resultSet, int column, int sqlType)
			throws Exception
	{
		// JDBC columns are 1-based, hence column + 1. -4 is LONGVARBINARY, read as a stream, and
		// -1 is LONGVARCHAR, read as a string.
		if (sqlType == -4) {
			return resultSet.getBinaryStream(column + 1);
		}
		if (sqlType == -1) {
			return resultSet.getString(column + 1);
		}
		if (sqlType == 93)
		{
			Timestamp v = resultSet.getTimestamp(column + 1);
			// With adjustTimestamps on, non-null values go through convertTimestamp and null stays
			// null; otherwise the driver's value is returned.
			if (this.adjustTimestamps) {
				return v == null ? null : convertTimestamp(v);
			}
			return v;
		}
		return super.readValue(resultSet, column, sqlType);
	}

	@Override
	protected Vector loadTypes()
	{
		// Each entry maps a type code to a MariaDB type. createFormat carries positional
		// placeholders named by createParams, so VARCHAR with length 255 fills "VARCHAR({0})".
		Vector vtypeInfos = new Vector();

		TypeInfoEntry varcharTypeInfo = new TypeInfoEntry();
		varcharTypeInfo.typeName = "VARCHAR";
		varcharTypeInfo.dataType = 12;
		varcharTypeInfo.columnSize = 255;
		varcharTypeInfo.createFormat = "VARCHAR({0})";
		varcharTypeInfo.createParams = "length";
		varcharTypeInfo.localTypeName = "VARCHAR";
		varcharTypeInfo.fixedLength = false;
		varcharTypeInfo.simpleType = true;
		varcharTypeInfo.defaultPrecision = null;
		varcharTypeInfo.defaultScale = null;
		vtypeInfos.add(varcharTypeInfo);

		TypeInfoEntry longTextTypeInfo = new TypeInfoEntry();
		// This shares dataType 12 with VARCHAR and differs by its unbounded column size.
		longTextTypeInfo.typeName = "LONGTEXT";
		longTextTypeInfo.dataType = 12;
		longTextTypeInfo.columnSize = Integer.MAX_VALUE;
		longTextTypeInfo.createFormat = "LONGTEXT";
		longTextTypeInfo.createParams = null;
		longTextTypeInfo.localTypeName = "VARCHAR";
		longTextTypeInfo.fixedLength = true;
		longTextTypeInfo.simpleType = true;
		longTextTypeInfo.defaultPrecision = null;
		longTextTypeInfo.defaultScale = null;
		vtypeInfos.add(longTextTypeInfo);

		TypeInfoEntry charTypeInfo = new TypeInfoEntry();
		charTypeInfo.typeName = "CHAR";
		charTypeInfo.dataType = 1;
		charTypeInfo.columnSize = 255;
		charTypeInfo.createFormat = "CHAR({0})";
		charTypeInfo.createParams = "length";
		charTypeInfo.localTypeName = "CHAR";
		charTypeInfo.fixedLength = false;
		charTypeInfo.simpleType = true;
		charTypeInfo.defaultPrecision = null;
		charTypeInfo.defaultScale = null;
		vtypeInfos.add(charTypeInfo);

		TypeInfoEntry longTextCharTypeInfo = new TypeInfoEntry();
		longTextCharTypeInfo.typeName = "LONGTEXT";
		// baseType is set on only three entries: this one, TIMESTAMP and VARCHAR(36).
		longTextCharTypeInfo.baseType = 12;
		longTextCharTypeInfo.dataType = 1;
		longTextCharTypeInfo.columnSize = Integer.MAX_VALUE;
		longTextCharTypeInfo.createFormat = "LONGTEXT";
		longTextCharTypeInfo.createParams = null;
		longTextCharTypeInfo.localTypeName = "CHAR";
		longTextCharTypeInfo.fixedLength = true;
		longTextCharTypeInfo.simpleType = true;
		longTextCharTypeInfo.defaultPrecision = null;
		longTextCharTypeInfo.defaultScale = null;
		vtypeInfos.add(longTextCharTypeInfo);

		TypeInfoEntry bitTypeInfo = new TypeInfoEntry();
		bitTypeInfo.typeName = "BIT";
		// 16 is java.sql.Types.BOOLEAN, stored as BIT.
		bitTypeInfo.dataType = 16;
		bitTypeInfo.columnSize = 5;
		bitTypeInfo.createFormat = "BIT";
		bitTypeInfo.createParams = null;
		bitTypeInfo.localTypeName = "BIT";
		bitTypeInfo.fixedLength = true;
		bitTypeInfo.simpleType = true;
		bitTypeInfo.defaultPrecision = null;
		bitTypeInfo.defaultScale = null;
		vtypeInfos.add(bitTypeInfo);


		TypeInfoEntry binaryTypeInfo = new TypeInfoEntry();
		binaryTypeInfo.typeName = "BINARY";
		binaryTypeInfo.dataType = -2;
		binaryTypeInfo.columnSize = Integer.MAX_VALUE;
		binaryTypeInfo.createFormat = "BINARY({0})";
		binaryTypeInfo.createParams = "length";
		binaryTypeInfo.localTypeName = "BINARY";
		binaryTypeInfo.fixedLength = false;
		binaryTypeInfo.simpleType = true;
		binaryTypeInfo.defaultPrecision = null;
		binaryTypeInfo.defaultScale = null;
		vtypeInfos.add(binaryTypeInfo);


		TypeInfoEntry longBlobTypeInfo = new TypeInfoEntry();
		longBlobTypeInfo.typeName = "LONGBLOB";
		// -3 is java.sql.Types.VARBINARY, given an unbounded LONGBLOB here.
		longBlobTypeInfo.dataType = -3;
		longBlobTypeInfo.columnSize = Integer.MAX_VALUE;
		longBlobTypeInfo.createFormat = "LONGBLOB";
		longBlobTypeInfo.createParams = null;
		longBlobTypeInfo.localTypeName = "VARBINARY";
		longBlobTypeInfo.fixedLength = true;
		longBlobTypeInfo.simpleType = true;
		longBlobTypeInfo.defaultPrecision = null;
		longBlobTypeInfo.defaultScale = null;
		vtypeInfos.add(longBlobTypeInfo);


		TypeInfoEntry bigintTypeInfo = new TypeInfoEntry();
		bigintTypeInfo.typeName = "BIGINT";
		bigintTypeInfo.dataType = -5;
		bigintTypeInfo.columnSize = 19;
		bigintTypeInfo.createFormat = "BIGINT";
		bigintTypeInfo.createParams = null;
		bigintTypeInfo.localTypeName = "BIGINT";
		bigintTypeInfo.fixedLength = true;
		bigintTypeInfo.simpleType = true;
		bigintTypeInfo.defaultPrecision = null;
		bigintTypeInfo.defaultScale = null;
		vtypeInfos.add(bigintTypeInfo);

		TypeInfoEntry intTypeInfo = new TypeInfoEntry();
		intTypeInfo.typeName = "INT";
		intTypeInfo.dataType = 4;
		intTypeInfo.columnSize = 10;
		intTypeInfo.createFormat = "INT";
		intTypeInfo.createParams = null;
		intTypeInfo.localTypeName = "INTEGER";
		intTypeInfo.fixedLength = true;
		intTypeInfo.simpleType = true;
		intTypeInfo.defaultPrecision = null;
		intTypeInfo.defaultScale = null;
		vtypeInfos.add(intTypeInfo);

		TypeInfoEntry shortTypeInfo = new TypeInfoEntry();
		shortTypeInfo.typeName = "SMALLINT";
		shortTypeInfo.dataType = 5;
		shortTypeInfo.columnSize = 5;
		shortTypeInfo.createFormat = "SMALLINT";
		shortTypeInfo.createParams = null;
		shortTypeInfo.localTypeName = "SMALLINT";
		shortTypeInfo.fixedLength = true;
		shortTypeInfo.simpleType = true;
		shortTypeInfo.defaultPrecision = null;
		shortTypeInfo.defaultScale = null;
		vtypeInfos.add(shortTypeInfo);

		TypeInfoEntry realTypeInfo = new TypeInfoEntry();
		realTypeInfo.typeName = "FLOAT";
		realTypeInfo.dataType = 6;
		realTypeInfo.columnSize = 24;
		realTypeInfo.createFormat = "FLOAT";
		realTypeInfo.createParams = null;
		realTypeInfo.localTypeName = "FLOAT";
		realTypeInfo.fixedLength = true;
		realTypeInfo.simpleType = true;
		realTypeInfo.defaultPrecision = null;
		realTypeInfo.defaultScale = null;
		vtypeInfos.add(realTypeInfo);

		TypeInfoEntry doubleTypeInfo = new TypeInfoEntry();
		doubleTypeInfo.typeName = "DOUBLE";
		doubleTypeInfo.dataType = 8;
		doubleTypeInfo.columnSize = 53;
		doubleTypeInfo.createFormat = "DOUBLE";
		doubleTypeInfo.createParams = null;
		doubleTypeInfo.localTypeName = "DOUBLE";
		doubleTypeInfo.fixedLength = true;
		doubleTypeInfo.simpleType = true;
		doubleTypeInfo.defaultPrecision = null;
		doubleTypeInfo.defaultScale = null;
		vtypeInfos.add(doubleTypeInfo);

		TypeInfoEntry decimalTypeInfo = new TypeInfoEntry();
		decimalTypeInfo.typeName = "DECIMAL";
		decimalTypeInfo.dataType = 3;
		decimalTypeInfo.columnSize = 65;
		decimalTypeInfo.createFormat = "DECIMAL({0}, {1})";
		decimalTypeInfo.createParams = "precision, scale";
		decimalTypeInfo.localTypeName = "DECIMAL";
		decimalTypeInfo.fixedLength = true;
		decimalTypeInfo.simpleType = false;
		// The defaults are strings: precision 30, scale 0, within a maximum size of 65.
		decimalTypeInfo.defaultPrecision = "30";
		decimalTypeInfo.defaultScale = "0";
		vtypeInfos.add(decimalTypeInfo);

		TypeInfoEntry dateTypeInfo = new TypeInfoEntry();
		dateTypeInfo.typeName = "DATE";
		dateTypeInfo.dataType = 91;
		dateTypeInfo.columnSize = 3;
		dateTypeInfo.createFormat = "DATE";
		dateTypeInfo.createParams = null;
		dateTypeInfo.localTypeName = "DATE";
		dateTypeInfo.fixedLength = true;
		dateTypeInfo.simpleType = true;
		dateTypeInfo.defaultPrecision = null;
		dateTypeInfo.defaultScale = null;
		vtypeInfos.add(dateTypeInfo);

		TypeInfoEntry timeTypeInfo = new TypeInfoEntry();
		timeTypeInfo.typeName = "TIME";
		timeTypeInfo.dataType = 92;
		timeTypeInfo.columnSize = 5;
		timeTypeInfo.createFormat = "TIME";
		timeTypeInfo.createParams = null;
		timeTypeInfo.localTypeName = "TIME";
		timeTypeInfo.fixedLength = true;
		timeTypeInfo.simpleType = true;
		timeTypeInfo.defaultPrecision = null;
		timeTypeInfo.defaultScale = null;
		vtypeInfos.add(timeTypeInfo);

		TypeInfoEntry timestampTypeInfo = new TypeInfoEntry();
		timestampTypeInfo.typeName = "TIMESTAMP";
		// TIMESTAMP uses the custom code 132184 with base 93, while plain code 93 belongs to the
		// DATETIME entry below.
		timestampTypeInfo.dataType = 132184;
		timestampTypeInfo.baseType = 93;
		timestampTypeInfo.columnSize = 8;
		timestampTypeInfo.createFormat = "TIMESTAMP";
		timestampTypeInfo.createParams = null;
		timestampTypeInfo.localTypeName = "TIMESTAMP";
		timestampTypeInfo.fixedLength = true;
		timestampTypeInfo.simpleType = true;
		timestampTypeInfo.defaultPrecision = null;
		timestampTypeInfo.defaultScale = null;
		vtypeInfos.add(timestampTypeInfo);

		TypeInfoEntry guidTypeInfo = new TypeInfoEntry();
		guidTypeInfo.typeName = "VARCHAR(36)";
		// The custom code 66647 is the same one convertValue turns into a string.
		guidTypeInfo.dataType = 66647;
		guidTypeInfo.baseType = 12;
		guidTypeInfo.columnSize = 36;
		guidTypeInfo.createFormat = "VARCHAR({0})";
		guidTypeInfo.createParams = null;
		guidTypeInfo.localTypeName = "UUID";
		guidTypeInfo.fixedLength = false;
		guidTypeInfo.simpleType = false;
		guidTypeInfo.defaultPrecision = null;
		guidTypeInfo.defaultScale = null;
		vtypeInfos.add(guidTypeInfo);

		TypeInfoEntry datetimeTypeInfo = new TypeInfoEntry();
		datetimeTypeInfo.typeName = "DATETIME";
		datetimeTypeInfo.dataType = 93;
		datetimeTypeInfo.columnSize = 6;
		datetimeTypeInfo.createFormat = "DATETIME";
		datetimeTypeInfo.createParams = null;
		datetimeTypeInfo.localTypeName = "TIMESTAMP";
		datetimeTypeInfo.fixedLength = true;
		datetimeTypeInfo.simpleType = true;
		datetimeTypeInfo.defaultPrecision = null;
		datetimeTypeInfo.defaultScale = null;
		vtypeInfos.add(datetimeTypeInfo);

		return vtypeInfos;
	}

	@Override
	protected Hashtable parseConnectionUrl(String connectionStr)
			throws Exception
	{
		// The mariadb prefix is removed, the rest is expanded against the Server, Port and
		// Database template, and the result is parsed into a property table.
		connectionStr = StringUtils.expandTemplate(stripPrefix(connectionStr, URL_PREFIXES), "${Server}:${Port}/${Database}");
		return Checks.parseProperties(connectionStr);
	}

	public static boolean isMariaDriver(String driverClass)
	{
		// Null or empty class names never count as Maria drivers; otherwise a substring test on
		// the class name decides.
		return (!StringUtils.isNullOrEmpty(driverClass)) && ((StringUtils.contains(driverClass, "MARIA", true)) || (StringUtils.contains(driverClass, "org.mariadb.jdbc.Driver", true)));
	}
}
