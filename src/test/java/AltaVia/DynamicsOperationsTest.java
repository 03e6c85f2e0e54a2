package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Dynamics 365 operations against the Web API stand-in, each loaded by its ProcedureRegistry name. */
class DynamicsOperationsTest extends DataverseFixture {
    static DataRow row(String... values) {
        // Builds a DataRow from name/value pairs, setting each pair as an attribute; an odd number
        // of arguments throws ArrayIndexOutOfBoundsException.
        DataRow row = new DataRow();
        for (int i = 0; i < values.length; i += 2) row.setAttribute(values[i], values[i + 1]);
        return row;
    }

    /** Runs a statement on a connection of the properties (name, value, ...). */
    MetadataTableWriter write(String operation, SqlNode statement, DataRow row, String... properties) throws Exception {
        // The statement is wrapped in a QueryText and run by the operation's registry name. The
        // row may be null when the statement carries its own values, as a parsed INSERT does.
        return execute(connection(properties), operation, new QueryText(statement), row);
    }

    @Test
    void insertsUpdatesAndDeletesRows() throws Exception {
        MetadataTableWriter w = write("executeinsert",
                new InsertStatement(new SqlTokenizer("INSERT INTO Account (name, new_rating) VALUES ('Litware', 4.5)"), null), null);
        // The result row returns the key the service assigned to the new record, together with
        // @affectedrows.
        String id = w.getRows().get(0).get("accountid");
        assertEquals("1", w.getRows().get(0).get("@affectedrows"));
        assertEquals("POST", last().method);
        // The body holds only the named columns, with 4.5 sent as a JSON number, not a string.
        assertEquals("{\"name\":\"Litware\",\"new_rating\":4.5}", last().body);
        assertEquals("Bearer tok", last().headers.get("Authorization"));
        assertEquals("Litware", record("accounts", id).get("name"));

        // on() names the table of a statement built without a tokenizer, so its key and values
        // come from the DataRow.
        write("executeupdate", on(new UpdateStatement(null), "Account"), row("accountid", id, "name", "Litware Inc"));
        assertEquals("PATCH", last().method);
        // "If-Match: *" makes the PATCH an update of an existing record only, in contrast with the
        // upsert below, which sends no If-Match.
        assertEquals("*", last().headers.get("If-Match"));
        assertEquals("Litware Inc", record("accounts", id).get("name"));

        write("executedelete", on(new DeleteStatement(null), "Account"), row("accountid", id));
        assertEquals("DELETE", last().method);
        assertTrue(last().uri.endsWith("/accounts(" + id + ")"));
        // After the delete, reading the record fails with an HttpException whose status code is
        // "404".
        assertEquals("404", assertThrows(HttpException.class, () -> record("accounts", id)).getStatusCode());
    }

    @Test
    void upsertsOnlyInABatch() throws Exception {
        // A fixed key lets both upsert rows target the same record.
        String id = "0d0c0b0a-0908-4706-8504-030201000000";
        SqlNode upsert = new UpsertCommand(new SqlTokenizer("UPSERT INTO Account (accountid, name) VALUES ('" + id + "', 'Adatum')"), null);
        // Through the single-statement path, UPSERT is refused with a fixed status code and
        // description.
        MetadataException e = assertThrows(MetadataException.class, () -> write("executeinsert", upsert, null));
        assertEquals("393220", e.getStatusCode());
        assertEquals("[SQL] UPSERT statements are only supported in batch execution.", e.getDescription());

        // a batch makes each row's request: the upsert is a PATCH of the keyed entity, without If-Match
        MetadataTableWriter w = writer(connection(), new QueryText(upsert));
        DynamicsStatement statement = (DynamicsStatement) operation("executeinsert");
        // initialize prepares the statement once; createRequest then builds one request per row,
        // and the test runs each request with the method it carries.
        statement.initialize(w);
        for (String name : new String[] { "Adatum", "Adatum Corp" }) {
            HttpRequest request = statement.createRequest(3, row("accountid", id, "name", name));
            new RequestExecutor().execute(new HttpExchange(request), request.getMethod());
        }
        assertEquals("PATCH", last().method);
        assertTrue(last().uri.endsWith("/accounts(" + id + ")"), last().uri);
        // The first argument of createRequest becomes the Content-ID header of the request.
        assertEquals("3", last().headers.get("Content-ID"));
        assertNull(last().headers.get("If-Match"));
        assertEquals("Adatum Corp", record("accounts", id).get("name"), "created by the first, updated by the second");
    }

    @Test
    void writesAreCheckedAgainstTheTable() throws Exception {
        // An update row without the table's key column is refused before any request is sent.
        MetadataException noKey = assertThrows(MetadataException.class,
                () -> write("executeupdate", on(new UpdateStatement(null), "Account"), row("name", "x")));
        assertEquals("The key column [accountid] needs a value.", noKey.getMessage());
        MetadataException unknown = assertThrows(MetadataException.class,
                () -> write("executeinsert", on(new InsertStatement(null), "Account"), row("revenue", "5")));
        assertEquals("The column [revenue] does not exist.", unknown.getMessage());
        // an update must find its row (If-Match: *), where an upsert would create it
        HttpException missing = assertThrows(HttpException.class, () -> write("executeupdate", on(new UpdateStatement(null), "Account"),
                row("accountid", "00000000-0000-4000-8000-000000000001", "name", "x")));
        // The missing record is reported through the http.status_code header of the HttpException.
        assertEquals("404", missing.getHeader("http.status_code"));
        // an F&O edition writes to its /data/ root
        write("executedelete", on(new DeleteStatement(null), "Account"), row("accountid", FABRIKAM), "Edition", "FinOpsOnline");
        assertEquals("/data/accounts(" + FABRIKAM + ")", last().uri);
    }

    /**
     * A null where means no filter. The returned node is the one on() named, so callers can still
     * set offset or add columns.
     */
    static SelectNode select(String table, MappedExpression where) {
        SelectNode s = on(new SelectNode(null), table);
        s.where = where;
        return s;
    }

    static Comparison eq(String column, String value) {
        // Compares a column with a string literal; the column reference has no table qualifier.
        return new Comparison(new ColumnReference(null, column), ComparisonOperator.EQUAL, new ExpressionSource(LiteralType.STRING, value));
    }

    List<ColumnProperties> search(SelectNode query, String... properties) throws Exception {
        MetadataTableWriter w = writer(connection(properties), new QueryText(query));
        ((ChangeTrackingSelect) operation("executesearch")).initialize(w);
        return w.getRows();
    }

    @Test
    void selectsChangesWithDeltaTokens() throws Exception {
        // With a page size of 1 and two accounts, the search reads two pages.
        List<ColumnProperties> all = search(select("Account", null), "EnableChangeTracking", "true", "PageSize", "1");
        assertEquals(2, all.size(), "two pages of one");
        String prefer = last().headers.get("Prefer");
        assertTrue(prefer.contains("odata.maxpagesize=1") && prefer.contains("odata.track-changes"), prefer);
        // The second page is requested with the $skiptoken the first response handed back.
        assertTrue(last().uri.endsWith("/accounts?$skiptoken=1"), last().uri);
        // The delta token to resume from is taken from the last row, since each row carries
        // nextdeltatoken.
        String token = all.get(1).get("nextdeltatoken");
        assertNotNull(token);

        write("executeupdate", on(new UpdateStatement(null), "Account"), row("accountid", CONTOSO, "name", "Contoso Ltd"));
        write("executedelete", on(new DeleteStatement(null), "Account"), row("accountid", FABRIKAM));
        // Filtering on DeltaToken with the earlier token asks only for what changed since then:
        // the update and the delete above.
        List<ColumnProperties> changes = search(select("Account", eq("DeltaToken", token)), "EnableChangeTracking", "true");
        // The token is sent as $deltatoken on the set's URI, which ends with "&". The check scans
        // all recorded requests because the last one need not be this one.
        assertTrue(api.requests.stream().anyMatch(r -> r.uri.endsWith("/accounts?$deltatoken=" + token + "&")));
        assertEquals(2, changes.size());
        assertEquals("Contoso Ltd", changes.get(0).get("name"));
        assertEquals("false", changes.get(0).get("deltaisdeleted"));
        assertEquals("true", changes.get(1).get("deltaisdeleted"));
        // A deleted record comes back flagged deltaisdeleted=true, with its id in the key column.
        assertEquals(FABRIKAM, changes.get(1).get("accountid"), "a deleted row takes its id as its key");
        assertNotEquals(token, changes.get(1).get("nextdeltatoken"));
    }

    @Test
    void changeTrackingRefusesTablesAndFiltersItCannotServe() throws Exception {
        // Contact is refused with change tracking before it has been enabled for that table;
        // compare enablesChangeTrackingWithAnOAuthToken.
        MetadataException table = assertThrows(MetadataException.class, () -> search(select("Contact", null), "EnableChangeTracking", "true"));
        assertEquals("The change tracking feature is not supported for the [Contact] table.", table.getMessage());
        // Any filter other than DeltaToken is refused while change tracking is on.
        MetadataException filter = assertThrows(MetadataException.class,
                () -> search(select("Account", eq("name", "Contoso")), "EnableChangeTracking", "true"));
        assertEquals("The filters are not supported when change tracking is enabled.", filter.getMessage());
        // without change tracking a plain search reads the set, formatted values asked for
        List<ColumnProperties> rows = search(select("Account", null), "IncludeFormattedValues", "true");
        assertEquals(2, rows.size());
        // With IncludeFormattedValues, the Prefer header asks only for the FormattedValue
        // annotation and carries no paging or tracking options.
        assertEquals("odata.include-annotations=\"OData.Community.Display.V1.FormattedValue\"", last().headers.get("Prefer"));
    }

    @Test
    void enablesChangeTrackingWithAnOAuthToken() throws Exception {
        try (TokenEndpointStandIn login = new TokenEndpointStandIn("app", "s3cret")) {
            Connection2 c = connection("EnableChangeTracking", "true", "OAuthAccessToken", "", "AuthScheme", "AzureServicePrincipal",
                    "OAuthClientId", "app", "OAuthClientSecret", "s3cret", "OAuthAccessTokenURL", login.getTokenUrl());
            MetadataTableWriter w = writer(c, null, "tableName", "Contact");
            ((ChangeTrackingEnabler) operation("enablechangetracking")).enableChangeTracking(w);
            assertEquals("true", w.getRows().get(0).get("Success"));
            assertEquals("ChangeTracking was enabled successfully for the table Contact", w.getRows().get(0).get("Message"));
            assertEquals(List.of(api.getOrganizationUrl() + "/.default"), login.scopes);
            DataverseStandIn.Request put = last();
            assertEquals("PUT", put.method);
            // The definition is addressed by its lower-case logical name, although the table was
            // given as Contact.
            assertTrue(put.uri.endsWith("/EntityDefinitions(LogicalName='contact')"), put.uri);
            // The PUT carries the token the endpoint issued, not a configured one.
            assertEquals("Bearer " + login.issued.get(0), put.headers.get("Authorization"));

            Map<String, Object> contact = record("EntityDefinitions", "LogicalName='contact'");
            assertEquals(Boolean.TRUE, contact.get("ChangeTrackingEnabled"));
            assertEquals("Contact", contact.get("SchemaName"));
            // the definition keeps its attributes: the contacts now take a delta token
            assertEquals(1, search(select("Contact", null), "EnableChangeTracking", "true").size());

            // Account already tracks changes, so no token endpoint is used and the operation
            // reports that tracking is already enabled, with a different message.
            MetadataTableWriter again = writer(connection("EnableChangeTracking", "true"), null, "tableName", "Account");
            ((ChangeTrackingEnabler) operation("enablechangetracking")).enableChangeTracking(again);
            assertEquals("ChangeTracking is already enabled for the table Account", again.getRows().get(0).get("Message"));
        }
    }

    @Test
    void enablingChangeTrackingNeedsTheOptionAndAValidClient() throws Exception {
        ChangeTrackingEnabler enabler = new ChangeTrackingEnabler();
        // Without EnableChangeTracking on the connection, the enabler refuses to run; the test
        // pins only the status code.
        assertEquals("327683", assertThrows(MetadataException.class,
                () -> enabler.enableChangeTracking(writer(connection(), null, "tableName", "Contact"))).getStatusCode());
        try (TokenEndpointStandIn login = new TokenEndpointStandIn("app", "s3cret")) {
            Connection2 c = connection("EnableChangeTracking", "true", "OAuthAccessToken", "", "AuthScheme", "AzureServicePrincipal",
                    "OAuthClientId", "app", "OAuthClientSecret", "wrong", "OAuthAccessTokenURL", login.getTokenUrl());
            MetadataException e = assertThrows(MetadataException.class, () -> enabler.enableChangeTracking(writer(c, null, "tableName", "Contact")));
            assertTrue(e.getDescription().startsWith("[OAUTH] The token endpoint refused the client credentials"), e.getDescription());
            // With the wrong secret, no token is issued, and the failure is an "[OAUTH]"
            // MetadataException.
            assertTrue(login.issued.isEmpty());
        }
    }

    @Test
    void createsAndRemovesAnAssociation() throws Exception {
        Connection2 c = connection("IncludeNavigationProperties", "true");
        MetadataTableWriter create = writer(c, null, "FromTable", "Account", "FromId", CONTOSO, "ToNavigationProperty", "primarycontactid", "ToId", YVONNE);
        ((CreateAssociationProcedure) operation("createassociations")).execute(create);
        assertEquals("true", create.getRows().get(0).get("Success"));
        assertEquals("PUT", last().method);
        assertTrue(last().uri.endsWith("/accounts(" + CONTOSO + ")/primarycontactid/$ref"), last().uri);
        // The body's @odata.id is the absolute v9.0 URL of the target record.
        assertEquals("{\"@odata.id\":\"" + api.getOrganizationUrl() + "/api/data/v9.0/contacts(" + YVONNE + ")\"}", last().body);
        assertEquals(YVONNE, record("accounts", CONTOSO).get("_primarycontactid_value"));

        // Removing a single-valued association needs no ToId: it deletes the navigation property's
        // $ref.
        MetadataTableWriter remove = writer(c, null, "FromTable", "Account", "FromId", CONTOSO, "ToNavigationProperty", "primarycontactid");
        ((CommandRunner) operation("removeassociations")).execute(remove);
        assertEquals("true", remove.getRows().get(0).get("Success"));
        assertEquals("DELETE", last().method);
        assertTrue(last().uri.endsWith("/accounts(" + CONTOSO + ")/primarycontactid/$ref"), last().uri);
        assertNull(record("accounts", CONTOSO).get("_primarycontactid_value"));
    }

    @Test
    void collectionAssociationsAndTheirRefusals() throws Exception {
        Connection2 c = connection("IncludeNavigationProperties", "true");
        MetadataTableWriter create = writer(c, null, "FromTable", "Account", "FromId", FABRIKAM, "ToNavigationProperty", "contact_customer_accounts", "ToId", YVONNE);
        new CreateAssociationProcedure().execute(create);
        // A single-valued property is set with PUT, but a collection takes a new member with POST,
        // and the service records the link on the contact side.
        assertEquals("POST", last().method, "a collection takes a new member by POST");
        assertEquals(FABRIKAM, record("contacts", YVONNE).get("_parentcustomerid_value"));

        // the contact's customer is required: the service refuses to remove it, naming the relationship
        MetadataTableWriter remove = writer(c, null, "FromTable", "Account", "FromId", FABRIKAM, "ToNavigationProperty", "contact_customer_accounts", "ToId", YVONNE);
        // The service's refusal is wrapped in a MetadataException whose message names the
        // procedure and passes on the relationship the service gave.
        MetadataException owned = assertThrows(MetadataException.class, () -> new CommandRunner().execute(remove));
        assertEquals("The RemoveAssociation stored procedure failed to execute. Record is owned by entity contact_customer_accounts", owned.getMessage());
        // Removing from a collection names the member through $id on the $ref URI.
        assertTrue(last().uri.contains("/contact_customer_accounts/$ref?$id="), last().uri);

        MetadataException readOnly = assertThrows(MetadataException.class, () -> new CommandRunner().execute(writer(connection(
                "IncludeNavigationProperties", "true", "Readonly", "true"), null, "FromTable", "Account", "FromId", CONTOSO, "ToNavigationProperty", "primarycontactid")));
        // A connection marked Readonly refuses the remove before sending it.
        assertTrue(readOnly.getMessage().contains("read-only"), readOnly.getMessage());
        MetadataException off = assertThrows(MetadataException.class, () -> new CreateAssociationProcedure().execute(writer(connection(), null,
                "FromTable", "Account", "FromId", FABRIKAM, "ToNavigationProperty", "primarycontactid", "ToId", YVONNE)));
        assertEquals("393220", off.getStatusCode());
        MetadataException unknown = assertThrows(MetadataException.class, () -> new CreateAssociationProcedure().execute(writer(c, null,
                "FromTable", "Account", "FromId", FABRIKAM, "ToNavigationProperty", "nosuch", "ToId", YVONNE)));
        // An unknown navigation property is refused with a message that names it.
        assertTrue(unknown.getMessage().startsWith("Unable to perform an association on [nosuch]."), unknown.getMessage());
    }

    @Test
    void probesBulkMessageSupport() throws Exception {
        api.setDopHint(4);
        QueryText insert = new QueryText(new InsertStatement(new SqlTokenizer("INSERT INTO Account (name) VALUES ('x')"), null));
        BulkCapability create = new SdkMessageFilterLookup(new Dynamics365Config(writer(connection(), insert)), "CreateMultiple").execute();
        assertTrue(create.isSupported());
        assertEquals(4, create.getParallelism());
        // The lookup passes the message and table as parameter aliases, with the table in lower
        // case although the SQL names Account.
        assertTrue(last().uri.endsWith("/sdkmessagefilters?$select=sdkmessagefilterid&$filter=sdkmessageid/name%20eq%20@message%20and"
                + "%20primaryobjecttypecode%20eq%20@table&@message='CreateMultiple'&@table='account'"), last().uri);
        // UpdateMultiple is not available for the table, so it is reported as unsupported.
        assertFalse(new SdkMessageFilterLookup(new Dynamics365Config(writer(connection(), insert)), "UpdateMultiple").execute().isSupported());
        BulkCapability testFile = new SdkMessageFilterLookup(
                new Dynamics365Config(writer(connection("HTTPTestFile", "x.json"), insert)), "CreateMultiple").execute();
        assertEquals(1, testFile.getParallelism());
    }

    @Test
    void probesBulkMessagesOfATableNamedInAnotherCase() throws Exception {
        QueryText insert = new QueryText(new InsertStatement(new SqlTokenizer("INSERT INTO account (name) VALUES ('x')"), null));
        // A table named in lower case in the SQL finds the same filter as Account.
        assertTrue(new SdkMessageFilterLookup(new Dynamics365Config(writer(connection(), insert)), "CreateMultiple").execute().isSupported());
    }

    static SqlQuery query(SelectNode select, OrderByItem... orderBy) {
        // Bundles a SELECT with its ORDER BY items; passing none gives an empty list.
        return new SqlQuery(select, List.of(orderBy));
    }

    @Test
    void queryCapabilityRules() throws Exception {
        AadUserQueryHandler tracking = new AadUserQueryHandler();
        tracking.setConnection(connection("EnableChangeTracking", "true"));
        MetadataException order = assertThrows(MetadataException.class,
                () -> tracking.executeQuery(query(select("Account", null), new OrderByItem(new ColumnReference(null, "name"), false))));
        assertEquals("[ORDER BY] capability is not supported with the change tracking feature.", order.getMessage());
        // the same handler plans the next query afresh: a DeltaToken filter goes to the service
        Comparison delta = eq("DeltaToken", "7");
        QueryResult plan = tracking.executeQuery(query(select("Account", delta)));
        // The DeltaToken comparison is passed to the service as is, so the plan keeps it as its
        // only filter and reports Complete.
        assertEquals(List.of(delta), plan.getFilters());
        assertEquals(ResultStatus.Complete, plan.getStatus());

        AadUserQueryHandler plain = new AadUserQueryHandler();
        plain.setConnection(connection());
        QueryResult picklist = plain.executeQuery(query(select("PickListOptions", eq("TableName", "account"))));
        // On PickListOptions, the TableName filter is reported with an Ultimate capability and a
        // count of 1. The status is Partial, as the assertion message gives.
        assertEquals(FilterCapability.Kind.Ultimate, picklist.getCapabilities().get(0).getKind());
        assertEquals(1, picklist.getCapabilities().get(0).getCount());
        assertEquals(ResultStatus.Partial, picklist.getStatus(), "the driver builds pick lists and filters them again");

        MappedExpression[] names = { new ExpressionSource(LiteralType.STRING, "a"), new ExpressionSource(LiteralType.STRING, "bb"),
                new ExpressionSource(LiteralType.STRING, "c"), new ExpressionSource(LiteralType.STRING, "d") };
        // An IN list of four string literals, one of them two characters long.
        Comparison in = new Comparison(new ColumnReference(null, "name"), ComparisonOperator.IN, new ValueList(names));
        QueryResult inList = plain.executeQuery(query(select("Account", in)));
        assertEquals(FilterCapability.Kind.EvaluativeIn, inList.getCapabilities().get(0).getKind());
        // The IN filter is reported as EvaluativeIn with a count of 2, not one per listed value.
        assertEquals(2, inList.getCapabilities().get(0).getCount());

        AadUserQueryHandler users = new AadUserQueryHandler();
        users.setConnection(connection());
        users.executeQuery(query(select("aadusers", null)));
        // Querying aadusers turns paging off in the handler's own queryOptions.
        assertFalse(users.queryOptions.supportsPaging);
    }

    @Test
    void capabilityRulesForOffsetCountAndMetadataTables() throws Exception {
        AadUserQueryHandler tracking = new AadUserQueryHandler();
        tracking.setConnection(connection("EnableChangeTracking", "true"));
        SelectNode paged = select("Account", null);
        // With change tracking on, OFFSET is refused just as ORDER BY is.
        paged.offset = new ExpressionSource(LiteralType.NUMBER, "10");
        assertEquals("[OFFSET] capability is not supported with the change tracking feature.",
                assertThrows(MetadataException.class, () -> tracking.executeQuery(query(paged))).getMessage());

        AadUserQueryHandler plain = new AadUserQueryHandler();
        plain.setConnection(connection());
        SelectNode count = select("Account", null);
        // A COUNT column with an empty argument list makes the plan Partial.
        count.getColumns().add(new ExpressionFunction("COUNT", new ExpressionList<MappedExpression>(), null));
        assertEquals(ResultStatus.Partial, plain.executeQuery(query(count)).getStatus(), "the driver counts");
        // A filter on EntityDefinitions is planned with status None.
        assertEquals(ResultStatus.None, plain.executeQuery(query(select("EntityDefinitions", eq("LogicalName", "account")))).getStatus());
        QueryResult sorted = plain.executeQuery(query(select("Account", eq("name", "Contoso")), new OrderByItem(new ColumnReference(null, "name"), true)));
        assertEquals(ResultStatus.Complete, sorted.getStatus());
        // A plain filter with ORDER BY is fully handled: status Complete with the single ordering
        // kept.
        assertEquals(1, sorted.getOrderBy().size());
    }

    @Test
    void runsAStoredProcedureByName() throws Exception {
        MetadataTableWriter w = writer(connection(), null, "procedureName", "WhoAmI");
        ((StoredProcedure) operation("execprocedure")).configure(w);
        assertEquals("2d8f1c3b-7a6e-4b5d-9c8f-1e2d3c4b5a69", w.getRows().get(0).get("UserId"));
        // A function without inputs is called with empty parentheses on the v9.0 root.
        assertTrue(last().uri.endsWith("/api/data/v9.0/WhoAmI()"), last().uri);

        MetadataTableWriter withInput = writer(connection(), null, "procedureName", "WhoAmI", "Tag", "it's");
        new StoredProcedure().configure(withInput);
        // Any other property becomes a parameter alias. The value is single-quoted, with inner
        // quotes doubled and percent-encoded, so "it's" is sent as 'it''s', which encodes to
        // %27it%27%27s%27.
        assertTrue(last().uri.endsWith("/WhoAmI(Tag=@Tag)?@Tag=%27it%27%27s%27"), last().uri);
    }
}
