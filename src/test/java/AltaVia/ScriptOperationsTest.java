package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Dynamics 365 built-in scripts of ScriptRegistry run their operations (rsb:call, rsb:push op=) against the stand-ins. */
class ScriptOperationsTest {
    DataverseStandIn api;
    final List<DataRow> pushed = new ArrayList<>();
    final RequestContext context = new RequestContext((c, row) -> pushed.add(DataRow.copyOf(row, false)), null);

    @BeforeEach
    void start() throws Exception {
        try (InputStream in = ScriptOperationsTest.class.getResourceAsStream("dataverse.json")) {
            api = new DataverseStandIn(new String(in.readAllBytes(), StandardCharsets.UTF_8), 0);
        }
        context.connection = connection();
    }

    @AfterEach
    void stop() {
        api.close();
    }

    Connection2 connection(String... properties) {
        Map<String, String> p = new HashMap<>();
        p.put("OrganizationURL", api.getOrganizationUrl());
        p.put("OAuthAccessToken", "tok");
        for (int i = 0; i < properties.length; i += 2) p.put(properties[i], properties[i + 1]);
        return new Connection2(p);
    }

    /** Runs the built-in script as the host does, with the inputs (name, value, ...); returns the rows it pushed. */
    List<DataRow> run(String script, String... inputs) throws MetadataException {
        for (int i = 0; i < inputs.length; i += 2) context.getInputRow().setAttribute(inputs[i], inputs[i + 1]);
        new ResourceSource(context, "database://Dynamics365/" + script).execute(context, false);
        return pushed;
    }

    static List<String> values(List<DataRow> rows, String name) {
        return rows.stream().map(r -> r.getAttribute(name)).collect(Collectors.toList());
    }

    @Test
    void sysTablesListsTheTablesAndViews() throws Exception {
        context.connection = connection("NavigationPropertiesAsViews", "true");
        List<String> tables = values(run("sys_tables.rsd"), "TableName");
        assertTrue(tables.containsAll(List.of("accounts", "contacts", "Account_contact_customer_accounts")), tables.toString());
        pushed.clear();
        assertTrue(run("sys_tables.rsd", "data:httpmethod", "POST").isEmpty(), "its rsb:script runs for GET only");
    }

    @Test
    void sysTableColumnsListsTheColumnsOfOneTable() throws Exception {
        List<DataRow> columns = run("sys_tablecolumns.rsd", "TableName", "Account");
        assertTrue(values(columns, "ColumnName").containsAll(List.of("accountid", "name")));
        assertEquals(List.of("account"), values(columns, "TableName").stream().map(String::toLowerCase).distinct().collect(Collectors.toList()));
    }

    @Test
    void createAssociationLinksTwoRecords() throws Exception {
        context.connection = connection("IncludeNavigationProperties", "true");
        List<DataRow> rows = run("CreateAssociation.rsb", "FromTable", "Account", "FromId", DynamicsOperationsTest.CONTOSO,
                "ToNavigationProperty", "primarycontactid", "ToId", DynamicsOperationsTest.YVONNE);
        assertEquals("true", rows.get(0).getAttribute("Success"));
        HttpRequest request = new HttpRequest(null, context.connection);
        request.setUrl(api.getOrganizationUrl() + "/api/data/v9.0/accounts(" + DynamicsOperationsTest.CONTOSO + ")");
        assertEquals(DynamicsOperationsTest.YVONNE,
                ((Map<?, ?>) JsonWriter.read(new RequestExecutor().execute(new HttpExchange(request), "GET"))).get("_primarycontactid_value"));
    }

    @Test
    void enableChangeTrackingGetsATokenAndEnablesIt() throws Exception {
        try (TokenEndpointStandIn login = new TokenEndpointStandIn("app", "s3cret")) {
            context.connection = connection("EnableChangeTracking", "true", "OAuthAccessToken", "", "AuthScheme", "AzureServicePrincipal",
                    "OAuthClientId", "app", "OAuthClientSecret", "s3cret", "OAuthAccessTokenURL", login.getTokenUrl());
            DataRow row = run("EnableChangeTracking.rsb", "TableName", "Contact").get(0);
            assertEquals("true", row.getAttribute("Success"));
            assertEquals("ChangeTracking was enabled successfully for the table Contact", row.getAttribute("Message"));
            assertEquals("Bearer " + login.issued.get(0), api.requests.get(api.requests.size() - 1).headers.get("Authorization"));
        }
    }

    @Test
    void anOperationTheRegistryDoesNotHoldIsRefused() {
        MetadataException e = assertThrows(MetadataException.class, () -> run("sys_activatelicense.rsb", "ProductKey", "X", "FileLocation", "f"));
        assertEquals("The operation 'coreInstallLicense' could not be found.", e.getMessage());
    }

    @Test
    void listNavigationPropertiesListsTheNavigationsOfATable() throws Exception {
        List<DataRow> rows = run("ListNavigationProperties.rsb", "TableName", "Account");
        assertEquals("contact", rows.get(values(rows, "Name").indexOf("primarycontactid")).getAttribute("AssociatedTable"));
    }

    @Test
    void listNavigationPropertiesRefusesAMissingTableName() {
        MetadataException e = assertThrows(MetadataException.class, () -> run("ListNavigationProperties.rsb"));
        assertEquals("The input TableName is required.", e.getMessage());
    }

    @Test
    void listAssociationsListsTheLinkedRecord() throws Exception {
        context.connection = connection("IncludeNavigationProperties", "true");
        run("CreateAssociation.rsb", "FromTable", "Account", "FromId", DynamicsOperationsTest.CONTOSO,
                "ToNavigationProperty", "primarycontactid", "ToId", DynamicsOperationsTest.YVONNE);
        pushed.clear();
        List<DataRow> rows = run("ListAssociations.rsb", "NavigationProperty", "primarycontactid"); // from the same FromTable, FromId
        assertEquals(List.of(api.getOrganizationUrl() + "/api/data/v9.0/contacts(" + DynamicsOperationsTest.YVONNE + ")"), values(rows, "uri"));
    }
}
