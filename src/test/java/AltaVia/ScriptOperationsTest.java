package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Dynamics 365 built-in scripts of ScriptRegistry run their operations (rsb:call, rsb:push op=) against the stand-ins. */
class ScriptOperationsTest extends DataverseFixture {
    final List<DataRow> pushed = new ArrayList<>();
    /**
     * Copied rows build up here across runs until a test clears the list.
     */
    final RequestContext context = new RequestContext((c, row) -> pushed.add(DataRow.copyOf(row, false)), null);

    @BeforeEach
    void connect() {
        // Runs before each test. Tests that need other settings overwrite this connection.
        context.connection = connection();
    }

    /** Runs the built-in script as the host does, with the inputs (name, value, ...); returns the rows it pushed. */
    List<DataRow> run(String script, String... inputs) throws MetadataException {
        // Inputs are name/value pairs and are never cleared, so they stay set for any later run in
        // the same test.
        for (int i = 0; i < inputs.length; i += 2) context.getInputRow().setAttribute(inputs[i], inputs[i + 1]);
        new ResourceSource(context, "database://Dynamics365/" + script).execute(context, false);
        return pushed;
    }

    static List<String> values(List<DataRow> rows, String name) {
        // A row without the attribute adds a null entry rather than being skipped.
        return rows.stream().map(r -> r.getAttribute(name)).collect(Collectors.toList());
    }

    @Test
    void sysTablesListsTheTablesAndViews() throws Exception {
        // With NavigationPropertiesAsViews, the list also holds navigation views such as
        // Account_contact_customer_accounts.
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
        // The table is asked for as Account, and TableName is lowercased before the check, so the
        // rows must name just one table regardless of case.
        assertEquals(List.of("account"), values(columns, "TableName").stream().map(String::toLowerCase).distinct().collect(Collectors.toList()));
    }

    @Test
    void createAssociationLinksTwoRecords() throws Exception {
        context.connection = connection("IncludeNavigationProperties", "true");
        // After the call, the account's _primarycontactid_value holds the contact id given as
        // ToId.
        List<DataRow> rows = run("CreateAssociation.rsb", "FromTable", "Account", "FromId", CONTOSO,
                "ToNavigationProperty", "primarycontactid", "ToId", YVONNE);
        assertEquals("true", rows.get(0).getAttribute("Success"));
        assertEquals(YVONNE, record("accounts", CONTOSO).get("_primarycontactid_value"));
    }

    @Test
    void enableChangeTrackingGetsATokenAndEnablesIt() throws Exception {
        try (TokenEndpointStandIn login = new TokenEndpointStandIn("app", "s3cret")) {
            // OAuthAccessToken is set empty, so with AzureServicePrincipal the script first gets a
            // token from the endpoint using the client id and secret.
            context.connection = connection("EnableChangeTracking", "true", "OAuthAccessToken", "", "AuthScheme", "AzureServicePrincipal",
                    "OAuthClientId", "app", "OAuthClientSecret", "s3cret", "OAuthAccessTokenURL", login.getTokenUrl());
            DataRow row = run("EnableChangeTracking.rsb", "TableName", "Contact").get(0);
            assertEquals("true", row.getAttribute("Success"));
            assertEquals("ChangeTracking was enabled successfully for the table Contact", row.getAttribute("Message"));
            // The last request to the service carries the first token issued, as a Bearer header.
            assertEquals("Bearer " + login.issued.get(0), last().headers.get("Authorization"));
        }
    }

    @Test
    void anOperationTheRegistryDoesNotHoldIsRefused() {
        // The script calls an operation the registry has no class for, so the run fails with that
        // operation's name.
        MetadataException e = assertThrows(MetadataException.class, () -> run("sys_activatelicense.rsb", "ProductKey", "X", "FileLocation", "f"));
        assertEquals("The operation 'coreInstallLicense' could not be found.", e.getMessage());
    }

    @Test
    void sysConnectReadsTheServiceAndGivesItsError() throws Exception {
        // sys_connect pushes nothing, and its one request goes to the data API root.
        assertTrue(run("SYS_CONNECT.RSD").isEmpty());
        assertEquals("/api/data/v9.0/", api.requests.get(0).uri);
        // Once the service requires another token, its refusal comes back as a MetadataException
        // carrying the service's message.
        api.requireToken("other");
        assertEquals("The user is not authenticated.", assertThrows(MetadataException.class, () -> run("SYS_CONNECT.RSD")).getMessage());
    }

    @Test
    void getOAuthAccessTokenGetsOneFromTheTokenEndpoint() throws Exception {
        try (TokenEndpointStandIn login = new TokenEndpointStandIn("app", "s3cret")) {
            context.connection = connection("OAuthAccessToken", "", "AuthScheme", "AzureServicePrincipal", "OAuthClientId", "app",
                    "OAuthClientSecret", "s3cret", "OAuthAccessTokenURL", login.getTokenUrl());
            DataRow row = run("GetOAuthAccessToken.rsb").get(0);
            assertEquals(List.of(login.issued.get(0), "3599"), List.of(row.getAttribute("OAuthAccessToken"), row.getAttribute("ExpiresIn")));
        }
    }

    @Test
    void getOAuthAuthorizationUrlIsBuiltFromTheSettingsAndInputs() throws Exception {
        context.connection = connection("OAuthClientId", "app", "AzureTenant", "contoso");
        // AzureTenant fills the tenant path segment. The callback is percent-encoded in
        // redirect_uri, and the scope is the organization URL plus /.default, also encoded.
        assertEquals("https://login.microsoftonline.com/contoso/oauth2/v2.0/authorize?response_type=code&client_id=app"
                + "&redirect_uri=http%3A%2F%2Flocalhost%2Fcb&scope=" + StringUtils.urlEncode(api.getOrganizationUrl() + "/.default")
                + "&state=s1&prompt=select_account",
                run("GetOAuthAuthorizationUrl.rsb", "CallbackURL", "http://localhost/cb", "State", "s1").get(0).getAttribute("Url"));
    }

    @Test
    void getAdminConsentUrlIsBuiltFromTheSettingsAndInputs() throws Exception {
        context.connection = connection("OAuthClientId", "app");
        // Without AzureTenant the URL uses common. The input here is spelled CallbackUrl rather
        // than CallbackURL, and it still reaches the URL.
        assertEquals("https://login.microsoftonline.com/common/v2.0/adminconsent?client_id=app&redirect_uri=http%3A%2F%2Flocalhost%2Fcb"
                + "&scope=" + StringUtils.urlEncode(api.getOrganizationUrl() + "/.default") + "&state=s1",
                run("GetAdminConsentURL.rsb", "CallbackUrl", "http://localhost/cb", "State", "s1").get(0).getAttribute("URL"));
    }

    @Test
    void pickListTablesListTheAttributesAndTheirOptions() throws Exception {
        DataRow attribute = run("PickListAttributeMetaData.rsd", "Table", "PickListAttributeMetaData").get(0);
        assertEquals(List.of("industrycode", "Industry", "account"), List.of(attribute.getAttribute("ColumnName"),
                attribute.getAttribute("OptionSet_DisplayName_UserLocalizedLabel_Label"), attribute.getAttribute("TableName")));
        assertEquals(1, pushed.size(), "the picklist attributes of every entity, no other");
        pushed.clear();
        // PickListOptions pushes one row per option of the account table, value 1 with Accounting
        // and 2 with Agriculture.
        List<DataRow> options = run("PickListOptions.rsd", "Table", "PickListOptions", "TableName", "account");
        assertEquals(List.of("1", "2"), values(options, "Value"));
        assertEquals(List.of("Accounting", "Agriculture"), values(options, "Label_UserLocalizedLabel_Label"));
        assertEquals(List.of("industrycode", "industrycode"), values(options, "ColumnName"));
    }

    @Test
    void listProceduresListsTheRsbScriptsByTitle() throws Exception {
        // Both writers run the listprocedures operation directly rather than through run. The
        // second is limited by a procedureName in mixed casing.
        MetadataTableWriter all = writer(null, null), one = writer(null, null, "procedureName", "createASSOCIATION");
        for (MetadataTableWriter writer : List.of(all, one)) ((ProviderMarker) operation("listprocedures")).execute(writer);
        assertTrue(all.getRows().size() > 1 && all.getRows().stream().anyMatch(r -> "CreateAssociation".equals(r.get("title"))));
        // The name matches regardless of case, and the title keeps the script's own casing.
        assertEquals(List.of("CreateAssociation"), one.getRows().stream().map(r -> r.get("title")).collect(Collectors.toList()));
    }

    @Test
    void sysProcedureParametersListsTheInputsAndOutputsOfAProcedure() throws Exception {
        // One row per parameter, each naming the procedure in title and giving its direction.
        List<DataRow> parameters = run("sys_spparams.rsd", "procedureName", "CreateAssociation");
        assertTrue(parameters.stream().anyMatch(p -> "FromId".equals(p.getAttribute("name")) && "input".equals(p.getAttribute("direction"))));
        assertEquals(List.of("CreateAssociation"), values(parameters, "title").stream().distinct().collect(Collectors.toList()));
    }

    @Test
    void createSchemaWritesTheSchemaFileOfATable(@TempDir Path dir) throws Exception {
        // With only TableName, CreateSchema returns the schema text Base64-encoded in FileData. In
        // the second run, TableName is still set and FileName makes it write that text to the file
        // and report Result true.
        String data = new String(Base64.getDecoder().decode(run("CreateSchema.rsb", "TableName", "Account").get(0).getAttribute("FileData")), StandardCharsets.UTF_8);
        pushed.clear();
        Path file = dir.resolve("Account.rsd");
        assertEquals("true", run("CreateSchema.rsb", "FileName", file.toString()).get(0).getAttribute("Result"));
        assertEquals(data, Files.readString(file));
        // The schema parses back as a script. Its first child lists the columns, with accountid
        // marked key, and its second is a GET handler whose first child runs the search operation.
        ScriptElement root = new ScriptParser(file.toString()).parse(data), info = (ScriptElement) root.getChildren().get(0), get = (ScriptElement) root.getChildren().get(1);
        assertEquals("GET", get.getAttribute("method"));
        assertEquals("dynamics365adoExecuteSearch", ((ScriptElement) get.getChildren().get(0)).getAttribute("op"));
        assertTrue(info.getChildren().stream().anyMatch(a -> "accountid".equals(((ScriptElement) a).getAttribute("name")) && "true".equals(((ScriptElement) a).getAttribute("key"))));
    }

    @Test
    void listNavigationPropertiesListsTheNavigationsOfATable() throws Exception {
        List<DataRow> rows = run("ListNavigationProperties.rsb", "TableName", "Account");
        // The rows are searched by Name, and primarycontactid points to contact.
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
        // A link is created first so the listing has one to return, and pushed is cleared so only
        // the listing's rows are read.
        run("CreateAssociation.rsb", "FromTable", "Account", "FromId", CONTOSO,
                "ToNavigationProperty", "primarycontactid", "ToId", YVONNE);
        pushed.clear();
        List<DataRow> rows = run("ListAssociations.rsb", "NavigationProperty", "primarycontactid"); // from the same FromTable, FromId
        // The linked record comes back as its full entity URL.
        assertEquals(List.of(api.getOrganizationUrl() + "/api/data/v9.0/contacts(" + YVONNE + ")"), values(rows, "uri"));
    }

    @Test
    void aTableIsFoundByTheNameSysTablesListsItBy() throws Exception {
        context.connection = connection("IncludeNavigationProperties", "true");
        // accounts, the name sys_tables lists, is accepted as a table name.
        // ListNavigationProperties below takes it from the TableName still on the input row.
        assertTrue(values(run("sys_tablecolumns.rsd", "TableName", "accounts"), "ColumnName").contains("accountid"));
        pushed.clear();
        assertTrue(values(run("ListNavigationProperties.rsb"), "Name").contains("primarycontactid"));
        run("CreateAssociation.rsb", "FromTable", "accounts", "FromId", CONTOSO, "ToNavigationProperty", "primarycontactid", "ToId", YVONNE);
        assertEquals(YVONNE, record("accounts", CONTOSO).get("_primarycontactid_value"));
    }

    @Test
    void sysDataRunsTheHostsQuery() throws Exception {
        // sys_data runs whatever statement context.query holds, starting with a SELECT over
        // accounts.
        context.query = new QueryText(DynamicsOperationsTest.select("accounts", null));
        assertTrue(values(run("sys_data.rsd", "Table", "accounts"), "name").containsAll(List.of("Contoso", "Fabrikam")));
        context.query = new QueryText(new InsertStatement(new SqlTokenizer("INSERT INTO accounts (name) VALUES ('Litware')"), null));
        pushed.clear();
        // POST with an INSERT creates the record and pushes a row holding its new accountid.
        String id = run("sys_data.rsd", "data:httpmethod", "POST").get(0).getAttribute("accountid");
        assertEquals("Litware", record("accounts", id).get("name"));
        // on binds the UPDATE to accounts, and MERGE takes the key and the new name from the
        // inputs.
        context.query = new QueryText(on(new UpdateStatement(null), "accounts"));
        run("sys_data.rsd", "data:httpmethod", "MERGE", "accountid", id, "name", "Litware Inc");
        assertEquals("Litware Inc", record("accounts", id).get("name"));
        context.query = new QueryText(on(new DeleteStatement(null), "accounts"));
        // The DELETE uses the accountid that is still on the input row from the MERGE run.
        run("sys_data.rsd", "data:httpmethod", "DELETE");
        assertEquals("404", assertThrows(HttpException.class, () -> record("accounts", id)).getStatusCode());
    }

    @Test
    void requiredInputsAreRefusedBeforeAnyRequest() {
        context.connection = connection("IncludeNavigationProperties", "true");
        assertEquals("The input TableName is required.", assertThrows(MetadataException.class, () -> run("CreateSchema.rsb")).getMessage());
        // FromTable and FromId are given, but NavigationProperty is not.
        MetadataException e = assertThrows(MetadataException.class, () -> run("ListAssociations.rsb", "FromTable", "Account", "FromId", CONTOSO));
        assertEquals("The input NavigationProperty is required.", e.getMessage());
        // Neither refused run sent a request, so the inputs are checked first.
        assertTrue(api.requests.isEmpty());
    }

    @Test
    void getOAuthAccessTokenRedeemsTheVerifierOfTheWebSignIn() throws Exception {
        try (TokenEndpointStandIn login = new TokenEndpointStandIn("app", "s3cret")) {
            context.connection = connection("OAuthClientId", "app", "OAuthClientSecret", "s3cret", "OAuthAccessTokenURL", login.getTokenUrl());
            // The URL built by GetOAuthAuthorizationUrl is signed in at the token endpoint, which
            // hands back a code that the next run redeems with AuthMode WEB.
            String code = login.signIn(run("GetOAuthAuthorizationUrl.rsb", "CallbackURL", "http://localhost/cb").get(0).getAttribute("Url"));
            pushed.clear();
            DataRow row = run("GetOAuthAccessToken.rsb", "AuthMode", "WEB", "Verifier", code).get(0);
            assertEquals(List.of(login.issued.get(0), "3599"), List.of(row.getAttribute("OAuthAccessToken"), row.getAttribute("ExpiresIn")));
            assertNotNull(row.getAttribute("OAuthRefreshToken"));
            // AuthMode and Verifier are still set, so this run tries to redeem the same code again
            // and the endpoint answers invalid_grant.
            MetadataException used = assertThrows(MetadataException.class, () -> run("GetOAuthAccessToken.rsb"));
            assertTrue(used.getMessage().contains("invalid_grant"), used.getMessage());
        }
    }
}
