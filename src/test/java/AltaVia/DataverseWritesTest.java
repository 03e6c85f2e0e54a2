/*
 * Drives inserts and updates through a connection to the service held in the inherited api field,
 * which records each request, then checks those requests and the rows the writer returns. Helpers
 * parse an INSERT from SQL text, fill session temporary tables, pick recorded requests by URI
 * suffix and read the accounts entity set back. Tests cover the CreateMultiple action, $batch
 * change sets with If-Match and custom headers, JSON and Atom entity bodies with navigation binds,
 * chunked serialization, statement-to-property conversion, numeric quoting, bind references,
 * relation lookup and the CUDMode choice between bulk and batch.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Bulk and $batch writes to the Dataverse stand-in, and the OData entity writers they serialize with. */
class DataverseWritesTest extends DataverseFixture {
    /**
     * Parses the text as an INSERT with no parent; other statements in these tests are built by
     * reusing parts of this parse, as the UPDATE test does with its source query.
     */
    static QueryText sql(String text) throws Exception {
        return new QueryText(new InsertStatement(new SqlTokenizer(text), null));
    }

    /** Fills the session's temporary table with rows of (name, value, ...) pairs. */
    static void temp(Connection2 c, String table, String[]... rows) {
        // The table is created first so that getTable in the loop finds it.
        c.getSession().createTable(table);
        for (String[] values : rows) {
            ColumnProperties row = new ColumnProperties();
            // Each array is read two at a time as a column name and then its value, so it must
            // have an even length; { "n", "A1", "etag", "W/\"7\"" } sets n to A1 and etag to
            // W/"7".
            for (int i = 0; i < values.length; i += 2) row.set(values[i], values[i + 1]);
            c.getSession().getTable(table).add(row);
        }
    }

    /**
     * Keeps the recorded requests in the order they were made, so get(0) is the first call whose
     * URI ends with the suffix.
     */
    List<DataverseStandIn.Request> requests(String uriEnd) {
        return api.requests.stream().filter(r -> r.uri.endsWith(uriEnd)).collect(Collectors.toList());
    }

    /**
     * The read result is untyped, hence the unchecked casts; the entity set's rows sit under its
     * value key as a list of property maps.
     */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> accounts() throws Exception {
        return (List<Map<String, Object>>) ((Map<String, Object>) read("accounts")).get("value");
    }

    @Test
    void bulkInsertGoesThroughCreateMultiple() throws Exception {
        api.setDopHint(2);
        // AUTO lets the writer use CreateMultiple when the table offers it; the last test shows it
        // falling back to $batch otherwise.
        Connection2 c = connection("CUDMode", "AUTO");
        temp(c, "Account#TEMP", new String[] { "name", "Adatum" }, new String[] { "name", "Bellows" });
        MetadataTableWriter w = execute(c, "executeinsert", sql("INSERT INTO Account (name) SELECT name FROM [Account#TEMP]"), null);

        // Both rows go out in one POST whose Targets array holds each row, tagged with its
        // @odata.type, in the temporary table's order.
        DataverseStandIn.Request create = requests("/accounts/Microsoft.Dynamics.CRM.CreateMultiple").get(0);
        assertEquals("POST", create.method);
        assertEquals("{\"Targets\":[{\"@odata.type\":\"Microsoft.Dynamics.CRM.account\",\"name\":\"Adatum\"},"
                + "{\"@odata.type\":\"Microsoft.Dynamics.CRM.account\",\"name\":\"Bellows\"}]}", create.body);
        // The affected count comes back as the string "2", not as a number.
        assertEquals("2", w.getRows().get(0).get("@affectedrows"));
        assertEquals(3, w.getRows().size(), "the count, then a row for each new id");
        List<Map<String, Object>> accounts = accounts();
        for (int i = 1; i <= 2; i++) {
            // Each returned id must match an account read back whose name is one of the two
            // inserted; the contains test on the joined names accepts either one.
            String id = w.getRows().get(i).get("accountid");
            assertTrue(accounts.stream().anyMatch(a -> id.equals(a.get("accountid")) && ("Adatum Bellows").contains((String) a.get("name"))), id);
        }
    }

    @Test
    void batchSendsChangeSetsOfBatchSize() throws Exception {
        // BatchSize 2 splits three rows into change sets of two and one; CustomHeaders takes its
        // headers separated by newlines.
        Connection2 c = connection("BatchSize", "2", "CustomHeaders", "Accept-Encoding: identity\nX-Trace: t1");
        // Only the first row has an etag, so only its POST sends that value in If-Match and the
        // others send *.
        temp(c, "Account#TEMP", new String[] { "n", "A1", "etag", "W/\"7\"" }, new String[] { "n", "A2" }, new String[] { "n", "A3" });
        // The SELECT has one more column than the insert list; etag is expected in the If-Match
        // header rather than in the body, as the A3 body below holds only name.
        MetadataTableWriter w = execute(c, "executeinsert", sql("INSERT INTO Account (name) SELECT n, etag FROM [Account#TEMP]"), null);

        List<DataverseStandIn.Request> batches = requests("/$batch");
        assertEquals(2, batches.size(), "3 rows in change sets of 2");
        // Content-ID numbering restarts at 1 in each batch, so the second batch, which has one
        // row, has no Content-ID 2.
        assertTrue(batches.get(0).body.contains("Content-ID: 1") && batches.get(0).body.contains("Content-ID: 2"));
        assertTrue(batches.get(1).body.contains("Content-ID: 1") && !batches.get(1).body.contains("Content-ID: 2"));
        assertTrue(batches.get(0).headers.get("Content-Type").startsWith("multipart/mixed;boundary=batch_"));
        // The POSTs inside the change sets are recorded as requests of their own, so all three
        // show up across the two batches.
        List<DataverseStandIn.Request> posts = api.requests.stream().filter(r -> r.method.equals("POST") && r.uri.endsWith("/accounts"))
                .collect(Collectors.toList());
        assertEquals(3, posts.size());
        assertEquals("W/\"7\"", posts.get(0).headers.get("If-Match"), "the row's etag");
        assertEquals("*", posts.get(1).headers.get("If-Match"));
        assertEquals("identity", posts.get(0).headers.get("Accept-Encoding"), "a custom header replaces the one of its name");
        assertEquals("t1", posts.get(2).headers.get("X-Trace"));
        assertEquals("{\"@odata.type\":\"Microsoft.Dynamics.CRM.account\",\"name\":\"A3\"}", posts.get(2).body);
        assertEquals(3, w.getRows().size());
        // The third result row belongs to A3: it carries an affected count of 1 and the accountid
        // that is checked against the accounts read back.
        assertEquals("1", w.getRows().get(2).get("@affectedrows"));
        String id = w.getRows().get(2).get("accountid");
        assertTrue(accounts().stream().anyMatch(a -> id.equals(a.get("accountid")) && "A3".equals(a.get("name"))));
    }

    @Test
    void writesJsonAndAtomBodiesWithNavigationBinds() throws Exception {
        // IncludeNavigationProperties lets the lookup column primarycontactid_contact be written
        // as a navigation bind.
        Connection2 c = connection("IncludeNavigationProperties", "true");
        QueryText query = sql("INSERT INTO Account (name, new_rating, primarycontactid_contact) VALUES ('Ann & Co', 4.5, '" + YVONNE + "')");
        // The Builder takes a numeric validator, a content type, the connection and the parsed
        // statement; serialize is then given the entity name and the namespace that together form
        // the @odata.type.
        String json = new BaseEntityWriter.Builder(new EdmNumericValidator(), "application/json", c, query).setVersion(4.0).build()
                .serialize("account", "Microsoft.Dynamics.CRM");
        assertEquals(JsonWriter.read("{\"@odata.type\":\"Microsoft.Dynamics.CRM.account\",\"name\":\"Ann & Co\",\"new_rating\":\"4.5\","
                + "\"primarycontactid@odata.bind\":\"/contacts(" + YVONNE + ")\"}"), JsonWriter.read(json));

        String atom = new BaseEntityWriter.Builder(new EdmNumericValidator(), "application/atom+xml", c, query).setVersion(4.0).build()
                .serialize("account", "Microsoft.Dynamics.CRM");
        // In Atom the same statement must open an entry that declares the OData 4.0 data and
        // metadata namespaces and a category naming the type.
        assertTrue(atom.startsWith("<entry xmlns:d=\"http://docs.oasis-open.org/odata/ns/data\" xmlns:m=\"http://docs.oasis-open.org/odata/ns/metadata\""
                + " xmlns=\"http://www.w3.org/2005/Atom\"><category scheme=\"http://docs.oasis-open.org/odata/ns/scheme\" term=\"Microsoft.Dynamics.CRM.account\"/>"), atom);
        // The ampersand is escaped in Atom, while the JSON body above kept it raw.
        assertTrue(atom.contains("<d:name m:type=\"Edm.String\">Ann &amp; Co</d:name>"), atom);
        // The lookup becomes a link whose rel ends with the navigation name and whose href is the
        // same path as the JSON bind.
        assertTrue(atom.contains("<link rel=\"http://docs.oasis-open.org/odata/ns/related/primarycontactid\" type=\"application/atom+xml;type=entry\""
                + " href=\"/contacts(" + YVONNE + ")\" title=\"primarycontactid\"/>"), atom);
    }

    @Test
    void writesEachAtomLinkInItsRowsEntry() throws Exception {
        Connection2 c = connection("IncludeNavigationProperties", "true");
        // Only the middle row of three has a contact, so a link written into the wrong entry would
        // show up in entries[0] or entries[2].
        temp(c, "Account#TEMP", new String[] { "n", "A1" }, new String[] { "n", "A2", "p", YVONNE }, new String[] { "n", "A3" });
        // Splitting on the closing entry tag gives one piece per row, in row order.
        String[] entries = new BaseEntityWriter.Builder(new EdmNumericValidator(), "application/atom+xml", c,
                sql("INSERT INTO Account (name, primarycontactid_contact) SELECT n, p FROM [Account#TEMP]")).setVersion(4.0).build()
                .serialize("account", "NS").split("</entry>");
        assertTrue(entries[1].contains(">A2<") && entries[1].contains("href=\"/contacts(" + YVONNE + ")\""), entries[1]);
    }

    @Test
    void batchUpdatesTheRowsOfItsFilterWithItsSetList() throws Exception {
        Connection2 c = connection();
        // The first existing account supplies the id of the row to update.
        String id = (String) accounts().get(0).get("accountid");
        temp(c, "Account#TEMP", new String[] { "accountid", id });
        // The UPDATE is assembled by hand: its filterQuery is the SELECT taken from a parsed
        // INSERT, and its set list assigns one string literal to name.
        UpdateStatement update = new UpdateStatement(null);
        update.setTable(TableName.builder(null, null, "Account").build());
        update.filterQuery = sql("INSERT INTO Account (accountid) SELECT accountid FROM [Account#TEMP]").getInsert().getSourceQuery();
        FieldList set = new FieldList();
        set.add(new ColumnAssignment("name", new ExpressionSource(LiteralType.STRING, "Contoso Ltd")));
        update.setColumns(set);
        // The batch is expected to send one PATCH addressed by the key read from the filter's
        // rows.
        new BatchStatement().execute(writer(c, new QueryText(update)));
        DataverseStandIn.Request patch = requests("/accounts(" + id + ")").get(0);
        assertEquals("PATCH", patch.method);
        assertTrue(accounts().stream().anyMatch(a -> id.equals(a.get("accountid")) && "Contoso Ltd".equals(a.get("name"))));
    }

    @Test
    void writesTheRowsOfATableInChunks() throws Exception {
        Connection2 c = connection();
        // The second row has no t, so its modifiedon must serialize as null.
        temp(c, "Account#TEMP", new String[] { "n", "A1", "t", "2024-05-06T07:08:09" }, new String[] { "n", "A2" });
        // setServiceRoot /json/Targets wraps the entities in a Targets array, and setMaxEntries(1)
        // makes each serialize call return a single row.
        BaseEntityWriter entities = new BaseEntityWriter.Builder(new EdmNumericValidator(), "application/json", c,
                sql("INSERT INTO Account (name, modifiedon) SELECT n, t FROM [Account#TEMP]")).setVersion(4.0).setServiceRoot("/json/Targets")
                .setMaxEntries(1).build();
        // The local timestamp is written with a trailing Z.
        assertEquals(JsonWriter.read("{\"Targets\":[{\"@odata.type\":\"NS.account\",\"modifiedon\":\"2024-05-06T07:08:09Z\",\"name\":\"A1\"}]}"),
                JsonWriter.read(entities.serialize("account", "NS")));
        assertTrue(entities.isOpen(), "one row a chunk: another is pending");
        assertEquals(JsonWriter.read("{\"Targets\":[{\"@odata.type\":\"NS.account\",\"modifiedon\":null,\"name\":\"A2\"}]}"),
                JsonWriter.read(entities.serialize("account", "NS")));
        // After the last row isOpen turns false, so a caller can keep calling serialize while it
        // holds.
        assertFalse(entities.isOpen());

        // OData before 4.0 writes its data services namespaces in Atom
        String atom = new BaseEntityWriter.Builder(new EdmNumericValidator(), "application/atom+xml", c, sql("INSERT INTO Account (name) VALUES ('x')"))
                .setVersion(3.0).build().serialize("account", "NS");
        assertTrue(atom.startsWith("<entry xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
                + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""), atom);
    }

    @Test
    void convertsStatementValuesIntoProperties() throws Exception {
        Connection2 c = connection();
        // The converter checks each named column against this schema.
        TableSchema account = Checks.getTableSchema(c, "Account");
        Hashtable<String, PropertyInfo> properties = new Hashtable<>();
        // The second argument, false, makes an unknown column an error; the true given below
        // accepts it instead.
        new EntityConverter.Builder(sql("INSERT INTO Account (name, new_rating, accountid) VALUES ('Ann', 4.5, NULL)"), false)
                .setTableSchema(account).build().buildProperties(properties);
        assertEquals("Ann", properties.get("name").value);
        // A decimal literal is typed Edm.Decimal and keeps its text 4.5 as the value.
        assertEquals("Edm.Decimal", properties.get("new_rating").type);
        assertEquals("4.5", properties.get("new_rating").value);
        // A NULL literal still yields a property, with a null value rather than a missing entry.
        assertNull(properties.get("accountid").value);

        // revenue is not in the schema, so the strict converter throws with the description and
        // status code checked below.
        MetadataException unknown = assertThrows(MetadataException.class, () -> new EntityConverter.Builder(
                sql("INSERT INTO Account (revenue) VALUES (5)"), false).setTableSchema(account).build().buildProperties(new Hashtable<>()));
        assertEquals("[SQL] The column [revenue] does not exist", unknown.getDescription());
        assertEquals("393220", unknown.getStatusCode());
        Hashtable<String, PropertyInfo> loose = new Hashtable<>();
        new EntityConverter.Builder(sql("INSERT INTO Account (revenue) VALUES (5)"), true).setTableSchema(account).build().buildProperties(loose);
        assertEquals("Edm.Int32", loose.get("revenue").type, "an unknown column is typed by its value");
    }

    @Test
    void jsonQuotesSpecialNumbers() {
        // isValid answers whether a value must be quoted in JSON: the special Int32 and Single
        // values must be, and so must any string, but plain numbers and booleans must not.
        EdmNumericValidator options = new EdmNumericValidator();
        assertTrue(options.isValid("Edm.Int32", "INF"), "a special value is quoted");
        assertFalse(options.isValid("Edm.Int32", "5"));
        assertTrue(options.isValid("Edm.String", "x"));
        assertFalse(options.isValid("Edm.Double", "1.5"), "a floating number is bare");
        assertTrue(options.isValid("Edm.Single", "NaN"));
        assertFalse(options.isValid("Edm.Boolean", "true"));
    }

    @Test
    void bindsKeysAndNavigationsOfSeveralNames() throws Exception {
        Connection2 c = connection();
        QueryText insert = sql("INSERT INTO Account (name) VALUES ('x')");
        BaseEntityWriter json = new BaseEntityWriter.Builder(new EdmNumericValidator(), "application/json", c, insert).setVersion(4.0).build();
        PropertyInfo id = new PropertyInfo(), name = new PropertyInfo();
        id.name = "accountid"; id.type = "Edm.Guid"; id.value = CONTOSO;
        // The name property has an empty value while the key has a GUID.
        name.name = "name"; name.type = "Edm.String"; name.value = "";
        // The first row returned holds the path under odata_bind, built from the entity set
        // accounts and only the keys that have values.
        assertEquals("/accounts(accountid=" + CONTOSO + ")",
                json.buildBindReference("", "accounts", new ArrayList<>(List.of(id, name)))[0].get("odata_bind"), "an empty key is left out");

        PropertyInfo nav = new PropertyInfo();
        // The three comma lists match by position, so one property yields binds for both lookup
        // columns.
        nav.navigationNames = "accounts,contacts"; nav.lookupTables = "Account,Contact"; nav.lookupColumns = "parentaccountid,parentcontactid";
        ColumnProperties bind = new ColumnProperties();
        bind.set("odata_bind", "/accounts(" + CONTOSO + ")");
        // The single bind row is written for each lookup column, so both columns point at the same
        // account path.
        json.writeBindings(nav, new ColumnProperties[] { bind }, "/json");
        assertEquals(JsonWriter.read("{\"parentaccountid@odata.bind\":\"/accounts(" + CONTOSO + ")\",\"parentcontactid@odata.bind\":\"/accounts(" + CONTOSO + ")\"}"),
                JsonWriter.read(json.toString()));
        // With lookupTables cleared, the navigation names alone must still yield the binds.
        nav.lookupTables = null;
        json.flush();
        json.writeBindings(nav, new ColumnProperties[] { bind }, "/json");
        assertTrue(json.toString().contains("parentcontactid@odata.bind"), "the entity sets stand for the tables");
        Hashtable<String, PropertyGroup> relations = new Hashtable<>();
        nav.value = CONTOSO; nav.type = "Edm.Guid";
        // With read-only allowed, writeNavigationProperty fills the given table with the relations
        // of the property's navigation names.
        new BaseEntityWriter.Builder(new EdmNumericValidator(), "application/json", c, insert).setAllowReadOnly(true).build().writeNavigationProperty(null, nav, "/json/nav", relations);
        assertEquals(2, relations.size(), "a relation for each navigation");
    }

    @Test
    void aBatchDropsTheTemporaryTablesItsRowsName() throws Exception {
        Connection2 c = connection("IncludeNavigationProperties", "true");
        temp(c, "Contact#TEMP", new String[] { "contactid", YVONNE });
        // The row's p value names another temporary table in brackets, from which the contact is
        // read; that table is expected to be dropped once the batch has run.
        temp(c, "Account#TEMP", new String[] { "n", "A1", "p", "[Contact#TEMP]" });
        new BatchStatement().execute(writer(c, sql("INSERT INTO Account (name, primarycontactid_contact) SELECT n, p FROM [Account#TEMP]")));
        assertEquals(1, requests("/$batch").size());
        assertFalse(c.getSession().containsTable("Contact#TEMP"));
    }

    @Test
    void findsRelationsInAnyCase() {
        RelationMap relations = new RelationMap();
        RelationshipEntry accountContacts = new RelationshipEntry("Account", "Contact");
        relations.add(accountContacts);
        // Lookup ignores the case of both table names but keeps their order, and a null probe
        // finds nothing.
        assertSame(accountContacts, relations.find(new RelationshipEntry("account", "CONTACT")));
        assertNull(relations.find(new RelationshipEntry("Contact", "Account")), "a relation has a direction");
        assertNull(relations.find(null));
    }

    @Test
    void cudModeChoosesBulkOrBatch() throws Exception {
        QueryText contacts = sql("INSERT INTO Contact (fullname) SELECT fullname FROM [Contact#TEMP]");
        // BATCH (the default) never asks for the bulk actions
        assertNull(BulkOperationResolver.resolveBulkOperation(writer(connection(), contacts), null));
        // the contacts have no CreateMultiple: AUTO falls back to $batch, BULK is refused
        Connection2 auto = connection("CUDMode", "AUTO");
        temp(auto, "Contact#TEMP", new String[] { "fullname", "Zed" });
        MetadataTableWriter w = execute(auto, "executeinsert", contacts, null);
        assertEquals(1, requests("/$batch").size());
        assertEquals("1", w.getRows().get(0).get("@affectedrows"));
        // A fresh connection with CUDMode BULK fails on the same statement instead of falling
        // back.
        MetadataException bulk = assertThrows(MetadataException.class, () -> execute(connection("CUDMode", "BULK"), "executeinsert", contacts, null));
        assertTrue(bulk.getMessage().startsWith("The table does not support the CreateMultiple bulk operation."), bulk.getMessage());
        // an UPDATE or DELETE without a condition is never bulk; a DELETE in bulk needs an elastic table
        UpdateStatement update = new UpdateStatement(null);
        update.setTable(TableName.builder(null, null, "Contact").build());
        assertNull(BulkOperationResolver.resolveBulkOperation(writer(connection("CUDMode", "BULK"), new QueryText(update)), null));
        DeleteStatement delete = new DeleteStatement(null);
        delete.setTable(TableName.builder(null, null, "Contact").build());
        // The DELETE gets a condition, so it reaches the bulk check and is refused because Contact
        // is not an elastic table.
        delete.filterQuery = StatementParser.parseSelect(new SqlTokenizer("SELECT contactid FROM [Contact#TEMP]"), delete);
        MetadataException elastic = assertThrows(MetadataException.class, () -> BulkOperationResolver.resolveBulkOperation(
                writer(connection("CUDMode", "BULK"), new QueryText(delete)), null));
        assertTrue(elastic.getMessage().startsWith("DeleteMultiple is only supported on elastic tables."), elastic.getMessage());
    }
}
