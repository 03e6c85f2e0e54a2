/*
 * Adapts generic connection handling to the Dynamics editions. configure validates settings and
 * adjusts the request properties. buildDataUrl derives the data endpoint from the server URL
 * according to the edition. The static helpers give the cross-company query suffix and detect the
 * FinOps editions.
 */
package AltaVia;

public class DynamicsConnectionHandler extends ConnectionHandler {

  @Override
  public void configure(MetadataTableWriter context, ColumnProperties props) throws MetadataException {
    // The base configuration runs first, so the Dynamics checks and property changes below apply
    // on top of it.
    super.configure(context, props);

    ConnectionSettings connection = (ConnectionSettings) context.getObject("connection");

    // EnableChangeTracking set to true is always rejected here.
    if (StringUtils.toBoolean(connection.getProperty("EnableChangeTracking"), false)) {
      throw ExceptionFactory.create(327683, "The change tracking feature is only supported for the CRM editions. Set 'EnableChangeTracking' to false to continue.", new Object[0]);
    }

    if (StringUtils.toBoolean(connection.getProperty("CrossCompany"), false)) {
      QueryText query = (QueryText) context.getObject("query");
      // Append the cross-company parameter unless the statement has a source query
      boolean append = true;
      // INSERT or UPSERT with a source query, and UPDATE or DELETE with a filter query, leave
      // CustomURLParams unchanged; without a query, the parameter is appended.
      if (query != null) {
        if ((query.getKind() == QueryKind.INSERT) && query.getInsert().getSourceQuery() != null || (query.getKind() == QueryKind.UPSERT) && query.getUpsert().getSourceQuery() != null
          || (query.getKind() == QueryKind.UPDATE) && query.getUpdate().getFilterQuery() != null || (query.getKind() == QueryKind.DELETE) && query.getDelete().getFilterQuery() != null) {
          append = false;
        }
      }
      if (append) {
        String custom_params = connection.getProperty("CustomURLParams");
        // For example, "a=1" becomes "a=1&cross-company=true", and an unset value becomes
        // "cross-company=true". An empty string would become "&cross-company=true".
        props.set("CustomURLParams", custom_params == null ? "cross-company=true" : custom_params + "&cross-company=true");
      }
    }

    // Check for OnPrem edition constraints
    if (StringUtils.equalsIgnoreCase("finopsonpremise", EditionHelper.getEditionFromContext(context)) && StringUtils.isNullOrEmpty((connection.getProperty("ADFSServer")))) {
      // The FinOpsOnPremise edition requires ADFSServer; a null or empty value fails
      // configuration.
      throw new MetadataException("500", "The ADFS Server must also be specified when connecting to FinOpsOnPremise edition!");
    }

    // Remove the user properties
    props.remove("Authscheme");
    // These entries are removed from props after all checks, so only a configuration that passed
    // validation loses them.
    props.remove("user");
    props.remove("Password");
  }

  @Override
  public String buildDataUrl(String serverUrl, String apiVersion, ConnectionSettings connection) throws MetadataException {
    if (StringUtils.equalsIgnoreCase("HumanResources", EditionHelper.getEdition(connection))) {
      // The URL must contain "namespaces" followed by at least 5 more characters, since that word
      // is 10 long and the test adds 15 to its start index. This branch does not normalize the URL
      // and then falls through to the "data/" suffix.
      if (!serverUrl.toLowerCase().contains("namespaces") || serverUrl.length() < serverUrl.toLowerCase().indexOf("namespaces") + 15)
        throw new MetadataException("500",
          "For Edition HumanResources, OrganizationUrl should be like: https://{cluster}.hr.talent.dynamics.com/namespaces/{namespace_guid}/");
    } else if (StringUtils.equalsIgnoreCase("commerce", EditionHelper.getEdition(connection))) {
      serverUrl = StringUtils.normalize(serverUrl);
      return serverUrl + (!serverUrl.endsWith("/") ? "/" : "") + "Commerce";
    } else {
      serverUrl = StringUtils.normalize(serverUrl);
    }

    // Check for OnPrem edition constraints
    if (StringUtils.equalsIgnoreCase("finopsonpremise", EditionHelper.getEdition(connection))) {
      return serverUrl + (!serverUrl.endsWith("/") ? "/" : "") + "namespaces/AXSF/data/";
    } else {
      return serverUrl + (!serverUrl.endsWith("/") ? "/" : "") + "data/";
    }
  }

  public static String crossCompanyQuery(ConnectionSettings connection) throws MetadataException {
    if (StringUtils.toBoolean(connection.getProperty("CrossCompany"), false)) {
      // The suffix begins with '?', so it must start the query string of a URL.
      return "?cross-company=true";
    }
    return "";
  }

  public static boolean isFinOpsEdition(ConnectionSettings settings) {
    boolean IsFinOpsEdition = false;
    try {
      // Any exception while reading Edition leaves the result false.
      IsFinOpsEdition = StringUtils.contains(new String[]{"finopsonpremise", "finopsonline"}, settings.getProperty("Edition"), true);
    } catch (Exception e) {
    }

    return IsFinOpsEdition;
  }

}
