/*
 * Builds a semicolon-separated connection string by laying caller-supplied properties over a fixed
 * table of defaults. Defaults and input are both keyed by lower-cased names, so an input key
 * overrides its default whatever its case. Pairs whose merged value is empty are left out. The
 * order of pairs follows Hashtable enumeration, not the order of the defaults below, and keys come
 * out lower-cased.
 */
package AltaVia;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionStringBuilder {

  public static String buildConnectionString(String strConn) throws Exception {
    StringBuilder sb = new StringBuilder();
    // Keys are lower-cased so that, for example, "Timeout" from the input and "timeout" here share
    // one entry.
    Hashtable values = new Hashtable();
    // default values
    values.put("ADFSServer".toLowerCase(), "");
    values.put("AllowDuplicateRecords".toLowerCase(), "true");
    values.put("ApiVersion".toLowerCase(), "9.2");
    values.put("AuthScheme".toLowerCase(), "AzureAD");
    values.put("AutoCache".toLowerCase(), "False");
    values.put("AzureEnvironment".toLowerCase(), "GLOBAL");
    values.put("AzureTenant".toLowerCase(), "");
    values.put("BatchSize".toLowerCase(), "1000");
    values.put("BindOnNavigations".toLowerCase(), "true");
    values.put("BrowsableSchemas".toLowerCase(), "");
    values.put("CacheConnection".toLowerCase(), "");
    values.put("CacheDriver".toLowerCase(), "");
    // %APPDATA% is stored as literal text and is not expanded here.
    values.put("CacheLocation".toLowerCase(), "%APPDATA%\\ExampleSoft\\Dynamics365 Data Provider");
    values.put("CacheMetadata".toLowerCase(), "False");
    values.put("CacheTolerance".toLowerCase(), "600");
    values.put("CallbackURL".toLowerCase(), "");
    values.put("ConnectionLifeTime".toLowerCase(), "0");
    values.put("ConnectOnOpen".toLowerCase(), "False");
    values.put("ContinueOnError".toLowerCase(), "false");
    values.put("CrossCompany".toLowerCase(), "false");
    values.put("CUDMode".toLowerCase(), "Batch");
    values.put("CustomURLParams".toLowerCase(), "");
    values.put("Edition".toLowerCase(), "FinOpsOnline");
    values.put("EnableAtomicBatchOperations".toLowerCase(), "true");
    values.put("EntityTypes".toLowerCase(), "ALL");
    values.put("FirewallAutoDetect".toLowerCase(), "False");
    values.put("FirewallPassword".toLowerCase(), "");
    values.put("FirewallPort".toLowerCase(), "0");
    values.put("FirewallServer".toLowerCase(), "");
    values.put("FirewallType".toLowerCase(), "NONE");
    values.put("FirewallUser".toLowerCase(), "");
    values.put("GetPreciseMetadata".toLowerCase(), "false");
    values.put("IncludeFormattedValues".toLowerCase(), "false");
    values.put("IncludeLookUpLogicalName".toLowerCase(), "false");
    values.put("IncludeNavigationKeys".toLowerCase(), "false");
    values.put("IncludeNavigationProperties".toLowerCase(), "false");
    values.put("InitiateOAuth".toLowerCase(), "OFF");
    values.put("Location".toLowerCase(), "%APPDATA%\\ExampleSoft\\Dynamics365 Data Provider\\Schema");
    values.put("Logfile".toLowerCase(), "");
    values.put("LogModules".toLowerCase(), "");
    values.put("MaxLogFileCount".toLowerCase(), "-1");
    values.put("MaxLogFileSize".toLowerCase(), "100MB");
    values.put("MaxRows".toLowerCase(), "-1");
    values.put("MinimumColumnSize".toLowerCase(), "0");
    values.put("OAuthAccessToken".toLowerCase(), "");
    values.put("OAuthClientId".toLowerCase(), "");
    values.put("OAuthClientSecret".toLowerCase(), "");
    values.put("OAuthExpiresIn".toLowerCase(), "");
    values.put("OAuthJWTCert".toLowerCase(), "");
    values.put("OAuthJWTCertPassword".toLowerCase(), "");
    values.put("OAuthJWTCertSubject".toLowerCase(), "*");
    values.put("OAuthJWTCertType".toLowerCase(), "USER");
    values.put("OAuthJWTIssuer".toLowerCase(), "");
    values.put("OAuthJWTSubject".toLowerCase(), "");
    values.put("OAuthRefreshToken".toLowerCase(), "");
    values.put("OAuthSettingsLocation".toLowerCase(), "%APPDATA%\\ExampleSoft\\Dynamics365 Data Provider\\OAuthSettings.txt");
    values.put("OAuthTokenTimestamp".toLowerCase(), "");
    values.put("OAuthVerifier".toLowerCase(), "");
    values.put("Offline".toLowerCase(), "False");
    values.put("OnlyBindOnNavigations".toLowerCase(), "true");
    values.put("OrganizationURL".toLowerCase(), "");
    values.put("Other".toLowerCase(), "");
    values.put("Pagesize".toLowerCase(), "5000");
    values.put("PoolIdleTimeout".toLowerCase(), "60");
    values.put("PoolMaxSize".toLowerCase(), "100");
    values.put("PoolMinSize".toLowerCase(), "1");
    values.put("PoolWaitTime".toLowerCase(), "60");
    values.put("ProxyAuthScheme".toLowerCase(), "BASIC");
    values.put("ProxyAutoDetect".toLowerCase(), "False");
    values.put("ProxyExceptions".toLowerCase(), "");
    values.put("ProxyPassword".toLowerCase(), "");
    values.put("ProxyPort".toLowerCase(), "80");
    values.put("ProxyServer".toLowerCase(), "");
    values.put("ProxySSLType".toLowerCase(), "AUTO");
    values.put("ProxyUser".toLowerCase(), "");
    values.put("PseudoColumns".toLowerCase(), "");
    values.put("Readonly".toLowerCase(), "false");
    values.put("RTK".toLowerCase(), "");
    values.put("SSLServerCert".toLowerCase(), "");
    values.put("Tables".toLowerCase(), "");
    values.put("Timeout".toLowerCase(), "60");
    values.put("UseClientSidePaging".toLowerCase(), "false");
    values.put("UseConnectionPooling".toLowerCase(), "False");
    values.put("UseDynamicStoredProcedures".toLowerCase(), "false");
    values.put("UseEntityDefinitions".toLowerCase(), "false");
    values.put("UserDefinedViews".toLowerCase(), "");
    values.put("Verbosity".toLowerCase(), "1");
    values.put("Views".toLowerCase(), "");

    // set the input values into the list
    Hashtable inputValues = Checks.parseProperties(strConn);
    // Two input keys that differ only by case collapse into one entry, and the surviving value
    // depends on Hashtable's unspecified enumeration order.
    Enumeration e1 = inputValues.keys();
    while (e1.hasMoreElements()) {
      String key = (String) e1.nextElement();
      String value = (String) inputValues.get(key);
      // An empty input value replaces the default and is then omitted from the output. For
      // example, "Timeout=" drops "timeout=60". A null value would make Hashtable.put throw
      // NullPointerException.
      values.put(key.toLowerCase(),value);
    }

    // build the connection string
    Enumeration e2 = values.keys();
    String key, value;
    while (e2.hasMoreElements()) {
      key = (String) e2.nextElement();
      value = (String) values.get(key);
      // Any entry still empty after merging, such as "adfsserver" with no input, produces no pair.
      if ( (null == value) || (0 == value.length()) )
        continue;
      // The separator goes before every pair except the first, as in "timeout=60;verbosity=1".
      if (sb.length() > 0) sb.append(";");
      sb.append(key).append("=").append(value);
    }
    return sb.toString();
  }

}
