package AltaVia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ConnectionFactory{	
	private static final String[] DRIVER_CLASS_NAMES = { 
		"com.microsoft.sqlserver.jdbc.SQLServerConnection", 
		"com.microsoft.sqlserver.jdbc.SQLServerDriver",
		
		"oracle.jdbc.OracleConnection", 
		"oracle.jdbc.OracleDriver", 
		
		"oracle.jdbc.OracleConnection", 
		"oracle.jdbc.OracleDriver", 
		
		"oracle.jdbc.driver.OracleConnection", 
		"oracle.jdbc.driver.OracleDriver", 
		
		"oracle.jdbc.OracleConnection", 
		"oracle.jdbc.OracleDriver",
		
		"org.sqlite.Conn", 
		"org.sqlite.JDBC",
		
		"cdata.jdbc.mysql.MySQLConnection",
		"cdata.jdbc.mysql.MySQLDriver", 
		
		"cdata.jdbc.mariadb.MariaDBConnection",
		"cdata.jdbc.mariadb.MariaDBDriver",
		
		"cdata.jdbc.azuresynapse.AzureSynapseConnection",
		"cdata.jdbc.azuresynapse.AzureSynapseDriver",
		
		"cdata.jdbc.alloydb.AlloyDBConnection",
		"cdata.jdbc.alloydb.AlloyDBDriver",
		
		"cdata.jdbc.singlestore.SingleStoreConnection",
		"cdata.jdbc.singlestore.SingleStoreDriver",
		
		"cdata.jdbc.postgresql.PostgreSQLConnection",
		"cdata.jdbc.postgresql.PostgreSQLDriver",
		
		"cdata.jdbc.redshift.RedshiftConnection",
		"cdata.jdbc.redshift.RedshiftDriver",
		
		"com.ibm.db2.jcc.DB2Connection", 
		"com.ibm.db2.jcc.DB2Driver", 
		
		"cdata.jdbc.db2.DB2Connection", 
		"cdata.jdbc.db2.DB2Driver",
		
		"com.vertica.jdbc.Driver.VerticaConnection", 
		"com.vertica.jdbc.Driver",
		
		"sap.jdbc4.sqlanywhere.IConnection",  
		"sap.jdbc4.sqlanywhere.IDriver",
		
		"cdata.jdbc.apachekafka.ApacheKafkaConnection",
		"cdata.jdbc.apachekafka.ApacheKafkaDriver",		
		
		"cdata.jdbc.dynamics365.Dynamics365Connection",
		"cdata.jdbc.dynamics365.Dynamics365Driver",
		
		"cdata.jdbc.cds.CDSConnection",
		"cdata.jdbc.cds.CDSDriver",
		
		"cdata.jdbc.googlebigquery.GoogleBigQueryConnection",
		"cdata.jdbc.googlebigquery.GoogleBigQueryDriver",
		
		"cdata.jdbc.dynamicscrm.DynamicsCRMConnection",
		"cdata.jdbc.dynamicscrm.DynamicsCRMDriver",
		
		"cdata.jdbc.couchbasesync.CouchbaseSyncConnection", 
		"cdata.jdbc.couchbasesync.CouchbaseSyncDriver",
		
		"cdata.jdbc.saphana.SAPHANAConnection", 
		"cdata.jdbc.saphana.SAPHANADriver",
		
		"org.apache.derby.jdbc.EmbeddedConnection", 
		"org.apache.derby.jdbc.EmbeddedDriver",
		
		"org.apache.derby.impl.jdbc.EmbedConnection", 
		"org.apache.derby.jdbc.EmbeddedDriver",

		"org.mariadb.jdbc.MariaDbConnection",
		"org.mariadb.jdbc.Driver", 
		
		"com.ibm.as400.access.AS400JDBCConnection", 
		"com.ibm.as400.access.AS400JDBCDriver",
	};
	
	/**
	 * Handed to every ConnectionProperties that createConnection builds, so all providers from
	 * this factory share the same settings object.
	 */
	protected ConnectionSettings context;
	
	public ConnectionFactory(ConnectionSettings context) {
		super();
		this.context = context;
	}
	
	/**
	 * Keys come from buildPoolKey, and an entry stays until closeAll runs. Every read and write is
	 * done inside synchronized(pool), so the check-then-put in getPooledConnection happens as one
	 * step.
	 */
	private Hashtable<String, ConnectionSource> pool = new Hashtable<String, ConnectionSource>();

	public ConnectionSource getPooledConnection(String className, Hashtable hash) throws Exception 
	{
		// The key is computed before createConnection rewrites "connectionstring" or adds
		// "storesuppercaseidentifiers" in the same hash. Because of this, the key reflects the
		// caller's original values, and a repeat call with the same table finds the cached entry.
		String propKey = this.buildPoolKey(className, hash);
		synchronized (pool) 
		{
			if (pool.containsKey(propKey)) 
			{
				return pool.get(propKey);
			} 
			else 
			{
				// Creating and opening happen inside the lock, so concurrent callers wait. If open
				// throws, nothing is stored and the exception reaches the caller.
				ConnectionSource connection = this.createConnection(className, hash);
				
				connection.open();
				
				pool.put(propKey, connection);
				return connection;
			}
		}
	}
	
	/**
	 * Never caches. It may modify the caller's hash: it can replace "connectionstring" and can add
	 * "storesuppercaseidentifiers".
	 */
	public ConnectionSource createConnection(String className, Hashtable hash) 
	{
		String driverName = null;
		
		//check for pooling in the connection string
		String connectionStr = (String) hash.get("connectionstring");
		if (StringUtils.startsWith(connectionStr, "pooling://", true)) {
			//found pooling connection string - reset connection string and data provider
			driverName = className; //keep the original class name
			int slashOff = connectionStr.indexOf("/", "pooling://".length());
			if(slashOff > -1) {
				className  = connectionStr.substring("pooling://".length(), slashOff);				
				connectionStr  = connectionStr.substring(slashOff + 1);
			} else {
				// With no separator, the whole remainder is the class name and the provider gets
				// an empty connection string.
				className  = connectionStr.substring("pooling://".length());
				connectionStr  = "";
			}
			
			// Written back before ConnectionProperties is built, so the provider sees the
			// unwrapped string rather than the pooling form.
			hash.put("connectionstring", connectionStr);			
		} 
		
		ConnectionProperties props = new ConnectionProperties(hash, context);
		
		JdbcProvider source = null;
		// The first check that accepts the class wins. For example, PostgreSqlProvider.accepts is
		// tried before acceptsVariant, so a new provider must be placed above any broader check
		// that would already claim its class.
		if (MsSqlServerProvider.accepts(className)) {			
			source = new MsSqlServerProvider(props);
		} else if (OracleProvider.accepts(className)) {
			// this provider defaults to uppercase identifiers
			if(!hash.containsKey("storesuppercaseidentifiers")) {
				hash.put("storesuppercaseidentifiers", "true");
				props = new ConnectionProperties(hash, context);
			}			
			
			source = new OracleProvider(props, className);
		} else if (SqliteProvider.accepts(className)) { 
			source = new SqliteProvider(props);
		} else if (MySqlProvider.accepts(className)) {
			source = new MySqlProvider(props);
		} else if (MariaDbProvider.accepts(className)) {
			source = new MariaDbProvider(props);
		} else if (AzureSynapseProvider.accepts(className)) {
			source = new AzureSynapseProvider(props);
		} else if (AlloyDbProvider.accepts(className)) {
			source = new AlloyDbProvider(props);
		} else if (PostgreSqlProvider.accepts(className)) {
			source = new PostgreSqlProvider(props);
		} else if (IbmDb2Provider.accepts(className)) {
            source = new IbmDb2Provider(props);
        } else if (PostgreSqlProvider.acceptsVariant(className)) {
			source = new PostgreSqlProvider(props, true);
		} else if (Db2JdbcProvider.accepts(className)) {
			source = new Db2JdbcProvider(props);
		} else if(DerbyDriver.accepts(className)) {
			source = new DerbyDriver(props);
		} else if(MariaDbPlatform.isMariaDriver(className)) {
			source = new MariaDbPlatform(props);
		} else if(VerticaProvider.accepts(className)) {
			source = new VerticaProvider(props);
		} else if(SqlAnywhereProvider.accepts(className)) {
			source = new SqlAnywhereProvider(props);
		} else if(StringUtils.isEqual(className, "cdata.jdbc.snowflake.SnowflakeDriver")) {
			source = new SnowflakeProvider(props);
		} else if(SingleStoreDialect.accepts(className)) {
			source = new SingleStoreDialect(props);
		} else if(KafkaProvider.accepts(className)) {
			source = new KafkaProvider(props);
		} else if(Dynamics365Provider.accepts(className)) {
			source = new Dynamics365Provider(props);
		} else if(CdsProvider.accepts(className)) {
			source = new CdsProvider(props);
		} else if(BigQueryProvider.accepts(className)) {
			source = new BigQueryProvider(props);
		} else if(DynamicsCrmProvider.accepts(className)) {
			source = new DynamicsCrmProvider(props);
		} else if(SalesforceDataTypes.accepts(className)) {
			source = new SalesforceDataTypes(props);
		} else if(CouchbaseProvider.accepts(className)) {
			source = new CouchbaseProvider(props);
		} else if(SapHanaProvider.accepts(className)) {
			source = new SapHanaProvider(props);
		} else if (As400Provider.accepts(className)) {
			source = new As400Provider(props);
		} else if(DatabricksProvider.accepts(className)) {
            source = new DatabricksProvider(props);
        } else if(SqlServerProvider.accepts(className)) {
            source = new SqlServerProvider(props);
        } else if(PgJdbcProvider.accepts(className)) {
			source = new PgJdbcProvider(props);
		} else if(MySqlConnectorJProvider.accepts(className)) {
			source = new MySqlConnectorJProvider(props);
		} else if(H2Provider.accepts(className)) {
			source = new H2Provider(props);
		} else if (HsqldbProvider.accepts(className)) {
			source = new HsqldbProvider(props);
		} else if (SnowflakeJdbcProvider.accepts(className)) {
			source = new SnowflakeJdbcProvider(props);
		}  else if (RedshiftProvider.accepts(className)) {
			source = new RedshiftProvider(props);
		} else if (FirebirdProvider.accepts(className)) {
			source = new FirebirdProvider(props);
		} else if(CsvDriverSettings.accepts(className)) {
			source = new CsvDriverSettings(props);
		} else if (ClickHouseProvider.accepts(className)) {
			source = new ClickHouseProvider(props);
		} else if (TeradataProvider.accepts(className)) {
			source = new TeradataProvider(props); 
		} else if (InformixProvider.accepts(className)) {
			source = new InformixProvider(props); 
		} else if (className.startsWith("cdata.jdbc.")) {
			source = new VendorProvider(props);
		} else if(OdbcProvider.accepts(className)) {
			// This is the only provider that also receives the raw hash alongside props.
			source = new OdbcProvider(props, hash);
		} else if(JtdsProvider.accepts(className)) {
			source = JtdsProvider.create(props);
		} else {
			// Because of this fallback, source is never null when setDriverName is reached.
			source = new GenericJdbcProvider(props);
		}
		
		// pooling
		if (driverName != null) {
			source.setDriverName(driverName);			
		}
		return source;
	}
	
	/**
	 * A close failure is swallowed so that one bad source does not stop the others. The pool is
	 * then cleared regardless, and later getPooledConnection calls create fresh sources.
	 */
	public void closeAll() throws Exception 
	{
		synchronized (pool) 
		{
			Enumeration enumR = pool.keys();
			while (enumR.hasMoreElements()) 
			{
				String key = (String) enumR.nextElement();
				SourceBase connection = pool.get(key);
				
				// close the connection if it is open
				try {connection.close();} 
				catch (Exception e) { /* ignore any problems */ }
			}
			pool.clear();
		}
	}
	
	/**
	 * static method to build a pool key based on the connection name and the
	 * sorted properties.
	 */
	private static String buildPoolKey(String classname, Hashtable hash) 
	{
		// Example: classname "X" and hash {b=2, a=1} give "X;a='1';b='2';" before normalizing.
		// Sorting makes the key independent of the Hashtable's enumeration order.
		StringBuilder sb = new StringBuilder();
		
		if (!StringUtils.isNullOrEmpty(classname)) 
		{
			sb.append(classname);
		}
		
		StringBuilder sbProps = new StringBuilder();
		if (hash != null)
		{
			List<String> propNames = new ArrayList<String>();
			Enumeration e = hash.keys();
			while (e.hasMoreElements()) 
			{
				propNames.add((String) e.nextElement());
			}
			
			String[] keys = propNames.toArray(new String[propNames.size()]);
			keys = StringUtils.sort(keys);
	
			for (String key : keys) 
			{
				// Keys and values are cast to String, so a non-String entry throws
				// ClassCastException here.
				String value = (String) hash.get(key);
				sbProps.append(key).append("='").append(value).append("';");
			}
		}
		
		// The ";" separator is added only when both the class name and the properties are present.
		// An empty class name with a null hash gives an empty string to normalize.
		if (sbProps.length() > 0) 
		{
			if(sb.length() > 0) {
				sb.append(";");
			}
			sb.append(sbProps.toString());
		}
		
		return StringUtils.normalize(sb.toString());
	}
}
