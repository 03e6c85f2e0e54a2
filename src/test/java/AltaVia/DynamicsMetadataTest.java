package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Dynamics 365 metadata and connection: service URLs, connection checks, tables, columns and views from the Web API stand-in, defaults and the registry. */
class DynamicsMetadataTest {
    /**
     * Shared by all tests: start() assigns it before any test runs and stop() closes it after the
     * last. Its requests list keeps growing, so assertions read only its final entry for the
     * request just made.
     */
    static DataverseStandIn api;

    @BeforeAll
    static void start() throws Exception {
        // getResourceAsStream resolves the name against the AltaVia package and returns null when
        // the resource is absent, in which case readAllBytes throws a NullPointerException and no
        // test runs.
        try (InputStream in = DynamicsMetadataTest.class.getResourceAsStream("dataverse.json")) {
            api = new DataverseStandIn(new String(in.readAllBytes(), StandardCharsets.UTF_8), 2);
        }
    }

    @AfterAll
    static void stop() {
        api.close();
    }

    /** A writer handed a connection to the stand-in with the given properties (name, value, ...). */
    static MetadataTableWriter writer(String... properties) {
        // Defaults go in first and each name/value pair is put afterwards, so a pair can replace a
        // default. For example, writer("OAuthAccessToken", "x") sends "x" instead of "tok". An odd
        // number of arguments makes properties[i + 1] throw ArrayIndexOutOfBoundsException.
        Map<String, String> p = new HashMap<>();
        p.put("OrganizationURL", api.getOrganizationUrl());
        p.put("OAuthAccessToken", "tok");
        for (int i = 0; i < properties.length; i += 2) p.put(properties[i], properties[i + 1]);
        // Map.of gives an immutable map holding the connection under the key "connection", which
        // tests read back with getObject("connection").
        return new MetadataTableWriter(Map.of("connection", new Connection2(p)));
    }

    /**
     * Returns the first row whose TableName matches ignoring case. When column is not null,
     * ColumnName must also match exactly, case included. Returns null when nothing matches, which
     * several tests assert with assertNull. For example, row(w, "account", null) finds a row named
     * "Account", but row(w, "Account", "etag") would not find "Etag".
     */
    static ColumnProperties row(MetadataTableWriter w, String table, String column) {
        for (ColumnProperties r : w.getRows())
            if (table.equalsIgnoreCase(r.get("TableName")) && (column == null || column.equals(r.get("ColumnName")))) return r;
        return null;
    }

    static String root() {
        return api.getOrganizationUrl() + "/api/data/v9.0/";
    }

    @Test
    void buildsTheServiceUrlByEdition() throws Exception {
        // The surrounding spaces of the organization URL are trimmed before "/api/data/v9.0/" is
        // appended, with an empty version argument and no connection.
        assertEquals("https://org.crm.dynamics.com/api/data/v9.0/", new CrmDialectExtension().buildDataUrl(" https://org.crm.dynamics.com ", "", null));
        assertEquals(api.getOrganizationUrl() + "/api/data/v9.2/", new Dynamics365Config(writer("ApiVersion", "9.2")).buildRequestUrl());
        DynamicsConnectionHandler fo = new DynamicsConnectionHandler();
        assertEquals("https://fo.dynamics.com/data/", fo.buildDataUrl("https://fo.dynamics.com", null, new Connection2(Map.of("Edition", "FinOpsOnline"))));
        assertEquals("https://ax.local/namespaces/AXSF/data/", fo.buildDataUrl("https://ax.local/", null, new Connection2(Map.of("Edition", "FinOpsOnPremise"))));
        assertEquals("https://c.dynamics.com/Commerce", fo.buildDataUrl("https://c.dynamics.com", null, new Connection2(Map.of("Edition", "Commerce"))));
        // The HumanResources edition is refused with a MetadataException carrying status code
        // "500", instead of returning a URL.
        MetadataException e = assertThrows(MetadataException.class,
                () -> fo.buildDataUrl("https://x.hr.talent.dynamics.com/", null, new Connection2(Map.of("Edition", "HumanResources"))));
        assertEquals("500", e.getStatusCode());
        assertEquals("?cross-company=true", DynamicsConnectionHandler.crossCompanyQuery(new Connection2(Map.of("CrossCompany", "true"))));
        assertTrue(DynamicsConnectionHandler.isFinOpsEdition(new Connection2(Map.of("Edition", "FinOpsOnline"))));
    }

    @Test
    void checksAndAdjustsTheConnectionBeforeARequest() throws Exception {
        MetadataTableWriter fo = writer("Edition", "FinOpsOnline", "CrossCompany", "true", "CustomURLParams", "mode=x", "User", "u", "Password", "p");
        ColumnProperties props = fo.createProperties();
        // configure changes props in place. It appends cross-company=true to CustomURLParams with
        // "&" after "mode=x", and it clears Password, which later assertions read back.
        new DynamicsConnectionHandler().configure(fo, props);
        assertEquals("mode=x&cross-company=true", props.get("CustomURLParams"));
        assertNull(props.get("Password"));
        // the adjusted properties reach the request the service gets
        HttpRequest request = new HttpRequest(props, fo.getSettings());
        request.setUrl(api.getOrganizationUrl() + "/data/accounts?$select=name");
        new RequestExecutor().execute(new HttpExchange(request), "GET");
        // The custom parameters follow the request's own query: "$select=name" then
        // "&mode=x&cross-company=true".
        assertTrue(api.requests.get(api.requests.size() - 1).uri.endsWith("$select=name&mode=x&cross-company=true"));

        MetadataTableWriter tracking = writer("EnableChangeTracking", "true");
        // DynamicsConnectionHandler refuses EnableChangeTracking on a connection that sets no
        // Edition; the test pins only the status code.
        assertEquals("327683", assertThrows(MetadataException.class,
                () -> new DynamicsConnectionHandler().configure(tracking, tracking.createProperties())).getStatusCode());
        MetadataTableWriter onPremise = writer("Edition", "FinOpsOnPremise");
        // FinOpsOnPremise without ADFSServer fails configure. With ADFSServer set, as in the next
        // lines, configure writes the on-premise data root into the "url" property.
        assertThrows(MetadataException.class, () -> new DynamicsConnectionHandler().configure(onPremise, onPremise.createProperties()));
        MetadataTableWriter withAdfs = writer("Edition", "FinOpsOnPremise", "ADFSServer", "https://adfs.local");
        ColumnProperties adfs = withAdfs.createProperties();
        new DynamicsConnectionHandler().configure(withAdfs, adfs);
        assertEquals(api.getOrganizationUrl() + "/namespaces/AXSF/data/", adfs.get("url"));

        MetadataTableWriter crm = writer("AllowDuplicateRecords", "false");
        ColumnProperties headers = crm.createProperties();
        // CrmDialectExtension with AllowDuplicateRecords=false asks for the
        // MSCRM.SuppressDuplicateDetection header. It builds the token property as "Bearer " plus
        // OAuthAccessToken.
        new CrmDialectExtension().configure(crm, headers);
        assertEquals("MSCRM.SuppressDuplicateDetection", headers.get("header:name"));
        assertEquals("Bearer tok", headers.get("token"));

        // PRIVATE becomes an OData filter with its spaces already percent-encoded, and an unknown
        // value such as FOO is refused with the same status code as the change-tracking refusal.
        assertEquals("IsPrivate%20eq%20true", new Dynamics365Config(writer("EntityTypes", "PRIVATE")).getEntityTypeFilter());
        assertEquals("327683", assertThrows(MetadataException.class,
                () -> new Dynamics365Config(writer("EntityTypes", "FOO")).getEntityTypeFilter()).getStatusCode());
        // With no properties, the attribute filter keeps valid OData attributes, or inherited
        // ones. It drops ManagedProperty and PartyList types, which is why
        // listsColumnsWithTheirOptions finds no iscustomizable or yominame column.
        assertEquals("(IsValidODataAttribute eq true or InheritsFrom ne null) and AttributeType ne 'ManagedProperty' and AttributeType ne 'PartyList'",
                new Dynamics365Config(writer()).getAttributeFilter());

        // the table's change-tracking flag comes from the table listing
        Connection2 connection = (Connection2) writer("EnableChangeTracking", "true").getObject("connection");
        // The flag differs per table: account is listed as supporting change tracking and Lead is
        // not.
        assertTrue(CrmDialectExtension.isChangeTrackingSupported(connection, "account"));
        assertFalse(CrmDialectExtension.isChangeTrackingSupported(connection, "Lead"));
    }

    @Test
    void listsEntitiesAsTables() throws Exception {
        MetadataTableWriter w = writer("EnableChangeTracking", "true");
        // fetchTables adds one row per listed entity to the writer; with EnableChangeTracking set,
        // each row also carries other:supportschangetracking.
        new Dynamics365Config(w).fetchTables();
        ColumnProperties account = row(w, "Account", null);
        // TableHref is root() plus the entity set name, and the set name is kept separately in
        // other:entitysetname.
        assertEquals(root() + "accounts", account.get("other:TableHref"));
        assertEquals("accounts", account.get("other:entitysetname"));
        assertEquals("Business that represents a customer", account.get("Description"));
        assertEquals("true", account.get("IsStandardTable"));
        assertEquals("true", account.get("other:supportschangetracking"));
        assertEquals("false", row(w, "new_Secret", null).get("IsStandardTable"));
        assertNull(row(w, "Attribute", null), "system entity sets are not listed");

        MetadataTableWriter pub = writer("EntityTypes", "PUBLIC");
        new Dynamics365Config(pub).fetchTables();
        assertNull(row(pub, "new_Secret", null));
        // With EntityTypes PUBLIC the private new_Secret is filtered out, leaving three rows.
        assertEquals(3, pub.getRows().size());
    }

    @Test
    void listsColumnsWithTheirOptions() throws Exception {
        // These options add columns of their own: formatted values add "_display" columns and
        // lookup logical names add "_lookuplogicalname" columns. Both point back to the attribute
        // they come from.
        MetadataTableWriter w = writer("EnableChangeTracking", "true", "IncludeFormattedValues", "true", "IncludeLookUpLogicalName", "true");
        new Dynamics365Config(w).fetchEntities();
        ColumnProperties id = row(w, "Account", "accountid");
        // A Guid attribute is presented as a string while other:internaldatatype keeps the Edm
        // type.
        assertEquals("string", id.get("DataTypeName"));
        assertEquals("Edm.Guid", id.get("other:internaldatatype"));
        assertEquals("true", id.get("IsKey"));
        assertEquals("true", id.get("IsInsertable"), "created but not updated");
        assertNull(row(w, "Account", "name").get("ColumnSize"), "MaxLength is not selected");
        assertEquals("true", row(w, "Account", "name").get("IsRequired"));
        // A lookup column and its logical-name companion both map to the underscore-wrapped
        // "_value" property that the service returns for the lookup.
        assertEquals("_primarycontactid_value", row(w, "Account", "primarycontactid").get("other:internalcolumnname"));
        assertEquals("_primarycontactid_value", row(w, "Account", "primarycontactid_lookuplogicalname").get("other:internalcolumnname"));
        assertEquals("name", row(w, "Account", "name_display").get("other:internalcolumnname"));
        assertEquals("true", row(w, "Account", "modifiedon").get("IsReadOnly"));
        assertEquals("true", row(w, "Account", "modifiedon").get("other:IsTimeCheckColumn"));
        assertEquals("true", row(w, "Account", "new_rating").get("other:iscomputed"));
        assertEquals("false", row(w, "Account", "new_rating").get("IsStandardColumn"));
        assertNull(row(w, "Account", "iscustomizable"), "ManagedProperty attributes are left out");
        assertNull(row(w, "Account", "yominame"), "attributes that are not valid OData attributes are left out");
        // Etag is a pseudo column mapped to the internal name CData.Etag and marked selectable,
        // unlike the delta-token columns.
        ColumnProperties etag = row(w, "Account", "Etag");
        assertEquals("CData.Etag", etag.get("other:internalcolumnname"));
        assertEquals("true", etag.get("other:supportsselect"));
        assertEquals("true", row(w, "Account", "DeltaToken").get("IsPseudoColumn"));
        assertNotNull(row(w, "Contact", "NextDeltaToken"), "each table gets its delta columns");

        MetadataTableWriter precise = writer("GetPreciseMetadata", "true");
        new Dynamics365Config(precise).fetchEntities();
        assertEquals("160", row(precise, "Account", "name").get("ColumnSize"), "all attribute members are read");

        MetadataTableWriter nav = writer("IncludeNavigationProperties", "true");
        new Dynamics365Config(nav).fetchEntities();
        // Navigation properties become columns. A collection is flagged with
        // other:naviscollection, and other:navigationentityset names the set on the far side,
        // including the many-to-many accountleads_association.
        assertEquals("true", row(nav, "account", "contact_customer_accounts").get("other:naviscollection"));
        assertEquals("accounts", row(nav, "contact", "parentcustomerid_account").get("other:navigationentityset"));
        assertEquals("leads", row(nav, "account", "accountleads_association").get("other:navigationentityset"));
    }

    @Test
    void buildsRelationshipViewsAndTheirColumns() throws Exception {
        // With NavigationPropertiesAsViews, loadRelationships adds VIEW rows named
        // "<table>_<navigation property>". Their TableHref is the owner's set followed by the
        // navigation property.
        MetadataTableWriter w = writer("NavigationPropertiesAsViews", "true");
        new Dynamics365Config(w).loadRelationships();
        ColumnProperties oneToMany = row(w, "Account_contact_customer_accounts", null);
        assertEquals("VIEW", oneToMany.get("TableType"));
        assertEquals(root() + "accounts/contact_customer_accounts", oneToMany.get("other:TableHref"));
        assertEquals("navigation_set", oneToMany.get("other:TableKind"));
        assertTrue(row(w, "Account_account_primary_contact", null).get("other:TableHref").endsWith("accounts/primarycontactid"));
        // A many-to-many relationship yields a view from each side, lead_ and account_, and the
        // lead side is not a standard table.
        assertEquals("false", row(w, "lead_accountleads_association", null).get("IsStandardTable"));
        assertTrue(row(w, "lead_accountleads_association", null).get("other:TableHref").endsWith("leads/accountleads_association"));
        assertNotNull(row(w, "account_accountleads_association", null));

        // the views' columns: both sides of each relationship, under the views' names
        MetadataTableWriter columns = writer("NavigationPropertiesAsViews", "true");
        new Dynamics365Config(columns).fetchEntities();
        // A one-to-many view carries columns from both tables: fullname from contact and name from
        // account.
        assertNotNull(row(columns, "account_contact_customer_accounts", "fullname"));
        assertNotNull(row(columns, "account_contact_customer_accounts", "name"));
        assertNotNull(row(columns, "lead_accountleads_association", "subject"));
        assertNotNull(row(columns, "lead_accountleads_association", "name"));
    }

    @Test
    void buildsAConnectionStringWithDefaults() throws Exception {
        // buildConnectionString fills in defaults for properties not given, and parseProperties
        // returns the names in lower case. Given values such as BatchSize=50 are kept, and
        // defaults with no value are not written.
        Map<String, String> pairs = Checks.parseProperties(
                ConnectionStringBuilder.buildConnectionString("OrganizationURL=https://o.crm.dynamics.com;BatchSize=50"));
        assertEquals("https://o.crm.dynamics.com", pairs.get("organizationurl"));
        assertEquals("50", pairs.get("batchsize"));
        assertEquals("9.2", pairs.get("apiversion"));
        assertEquals("FinOpsOnline", pairs.get("edition"));
        assertFalse(pairs.containsKey("adfsserver"), "empty defaults are left out");
    }

    @Test
    void edmTypesAndUris() throws Exception {
        // The second argument chooses the form of the type name: 0 gives the Edm name
        // "Edm.Decimal" and 1 gives the plain "decimal".
        assertEquals("Edm.Decimal", EdmTypeUtils.toEdmTypeName(EdmTypeUtils.AttributeType.MONEY, 0));
        assertEquals("decimal", EdmTypeUtils.toEdmTypeName(EdmTypeUtils.AttributeType.MONEY, 1));
        // A DateTime type becomes DATE only when isDateOnly sees the "DateOnly" format; a null
        // format keeps DATETIME.
        assertEquals(EdmTypeUtils.AttributeType.DATE, EdmTypeUtils.fromTypeName("DateTime", EdmTypeUtils.isDateOnly("DateOnly")));
        assertEquals(EdmTypeUtils.AttributeType.DATETIME, EdmTypeUtils.fromTypeName("DateTime", EdmTypeUtils.isDateOnly(null)));
        // Each boolean sets one bit, the first argument the lowest. Here the first and third are
        // true, giving 1 + 4 = 5.
        assertEquals(5, EdmTypeUtils.packFlags(true, false, true, false, false, false, false, false));
        // The base without a trailing slash and the path with a leading slash are joined with a
        // single slash.
        assertEquals("https://h/api/data/v9.2/accounts", EdmTypeUtils.resolveUri("https://h/api/data/v9.2", "/accounts"));

        Connection2 connection = (Connection2) writer().getObject("connection");
        HttpRequest request = EdmTypeUtils.createMetadata(connection, "Bearer tok", "application/json", root() + "accounts?$filter=revenue%20gt%20100000");
        String body = new RequestExecutor().execute(new HttpExchange(request), "GET");
        DataverseStandIn.Request sent = api.requests.get(api.requests.size() - 1);
        assertEquals("application/json", sent.headers.get("Accept"));
        assertEquals("Bearer tok", sent.headers.get("Authorization"));
        assertTrue(body.contains("Contoso") && !body.contains("Fabrikam"), body);
    }

    @Test
    void providerDefaultsAndTheOperationRegistry() throws Exception {
        // DEFAULT_SETTINGS holds plain strings for most options and a String[] for
        // CustomizedSysTableColumns, which must therefore be cast before comparing arrays.
        assertEquals("BASE64", ProcedureRegistry.DEFAULT_SETTINGS.get(ProviderOption.BinaryDataFormat));
        assertEquals("BULK", ProcedureRegistry.DEFAULT_SETTINGS.get(ProviderOption.DeleteOptimizationBehavior));
        assertArrayEquals(new String[] { "ColumnType=other:odatacolumntype", "AlternateKeyGroups=other:alternatekeygroups" },
                (String[]) ProcedureRegistry.DEFAULT_SETTINGS.get(ProviderOption.CustomizedSysTableColumns));

        // the operation loaded by name runs the paged sys_tables listing (pages of 2 records here)
        EntityDefinitionLoader loader = (EntityDefinitionLoader) new FormatterLoader()
                .loadOperation("dynamics365adoops.listtables", new RequestContext(null, null));
        MetadataTableWriter w = writer("EnableChangeTracking", "true");
        loader.read(w);
        // Attributes is an entity set in the data but not an entity definition, so only four rows
        // are written.
        assertEquals(4, w.getRows().size(), "accounts, contacts, leads, new_secrets; not attributes");
        ColumnProperties accounts = row(w, "accounts", null);
        assertEquals("Business that represents a customer", accounts.get("Description"));
        assertEquals("true", accounts.get("other:supportschangetracking"));
        assertEquals("account", accounts.get("other:logicalname"));
        assertEquals("Prospect or potential sales opportunity", row(w, "leads", null).get("Description"), "read from the second page");
        // The private new_secrets definition is listed but given no Description.
        assertNull(row(w, "new_secrets", null).get("Description"), "private entities are not described");
        // A second read appends another full set of rows instead of replacing them. The writer
        // then holds eight rows, and the second to last is leads again.
        loader.read(w);
        assertEquals("Prospect or potential sales opportunity", w.getRows().get(w.getRows().size() - 2).get("Description"),
                "a second read reads the definitions again");
        // REGISTRY keys are upper-case full names and map to the operation class itself, not an
        // instance.
        assertSame(ModifiedDateColumns.class, ProcedureRegistry.REGISTRY.get("RSSBUS.DYNAMICS365ADOOPS.LISTCOLUMNS"));
    }

    @Test
    void finOpsModifiedDateColumns() throws Exception {
        ModifiedDateColumns columns = new ModifiedDateColumns();
        // With FinOpsOnline, configure turns paging off and takes UseEtags=false into useETags.
        columns.configure(writer("Edition", "FinOpsOnline", "UseEtags", "false"));
        assertFalse(columns.queryOptions.supportsPaging);
        assertFalse(columns.useETags);
        List<String> names = new ArrayList<>();
        for (DateColumn c : columns.dateColumns) {
            names.add(c.name);
            assertEquals(DateType.DATE_TIME, c.type);
        }
        // Twenty-four date columns are defined, all DATE_TIME, with ModifiedDate first.
        assertEquals(24, names.size());
        assertEquals("ModifiedDate", names.get(0));
        assertTrue(names.contains("ModifiedOn"));
        MetadataTableWriter tracking = writer("Edition", "FinOpsOnline", "EnableChangeTracking", "true");
        // Change tracking is refused for FinOpsOnline here, as it is by DynamicsConnectionHandler.
        assertThrows(MetadataException.class, () -> new ModifiedDateColumns().configure(tracking));
    }

    @Test
    void aRefusedTokenIsAnOAuthError() throws Exception {
        try (InputStream in = DynamicsMetadataTest.class.getResourceAsStream("dataverse.json");
             DataverseStandIn guarded = new DataverseStandIn(new String(in.readAllBytes(), StandardCharsets.UTF_8), 0)) {
            guarded.requireToken("right");
            MetadataTableWriter w = new MetadataTableWriter(Map.of("connection",
                    new Connection2(Map.of("OrganizationURL", guarded.getOrganizationUrl(), "OAuthAccessToken", "wrong"))));
            // The refusal surfaces as a MetadataException with its own status code and an
            // "[OAUTH]" description, not as an HTTP error.
            MetadataException e = assertThrows(MetadataException.class, () -> new EntityDefinitionLoader().read(w));
            assertEquals("262147", e.getStatusCode());
            assertTrue(e.getDescription().startsWith("[OAUTH] The user is not authenticated."), e.getDescription());
        }
    }

    @Test
    @Timeout(20)
    void aPageWithoutDefinitionsEndsTheListing() throws Exception {
        // The data holds one private definition and an empty new_secrets set. @Timeout fails the
        // test after 20 seconds if the listing keeps requesting pages.
        String data = "{\"EntityDefinitions\":[{\"MetadataId\":\"1\",\"EntitySetName\":\"new_secrets\",\"IsPrivate\":true}],\"new_secrets\":[]}";
        try (DataverseStandIn onlyPrivate = new DataverseStandIn(data, 0)) {
            MetadataTableWriter w = new MetadataTableWriter(Map.of("connection",
                    new Connection2(Map.of("OrganizationURL", onlyPrivate.getOrganizationUrl()))));
            new EntityDefinitionLoader().read(w);
            // The single definition still becomes a row, named by its entity set.
            assertEquals(1, w.getRows().size());
            assertEquals("new_secrets", w.getRows().get(0).get("TableName"));
        }
    }

    @Test
    void aDefinitionWithoutAnEntitySetIsSkipped() {
        // A writer with no connection, holding only a logical name, exercises onRecord without an
        // EntitySetName.
        MetadataTableWriter w = new MetadataTableWriter(Map.of());
        w.setProperty("logicalname", "new_virtual");
        // The record is passed over rather than raising an error.
        assertDoesNotThrow(() -> new EntityDefinitionLoader().onRecord(w));
    }
}
