/*
 * Exercises statement parsing and execution and the system tables against a fresh in-memory Derby
 * database for each test. database() seeds an Accounts table with a name index and two rows, then
 * builds a Connection2 whose provider shares the same JDBC connection. As a result, SQL run
 * through the executors and SQL run directly over JDBC see the same data. Helpers run text through
 * QueryExecutor, LoadMemoryCommand or TrackedQueryExecutor, or build tables from
 * SystemTableFactory. Their results are compared with what Derby itself holds, for example through
 * getSchemas.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SQL statements (CREATE/DROP SCHEMA, LOADFOLDER, LOADMEMORY, tracked queries) and the sys_* tables, on Derby. */
class StatementsAndSystemTablesTest {

    /**
     * Static, so the count survives across the per-test instances JUnit creates; each test gets a
     * database name nobody used before, and tables from earlier tests never show up.
     */
    private static int databases;
    private String url;
    private java.sql.Connection derby;
    private Connection2 conn;
    private JdbcProvider provider;

    @BeforeEach
    void database() throws Exception {
        // create=true makes Derby create the named in-memory database on first connect; for
        // example, the third test to run gets statements_3.
        url = "jdbc:derby:memory:statements_" + (++databases) + ";create=true";
        derby = DriverManager.getConnection(url);
        try (Statement st = derby.createStatement()) {
            // Derby upper-cases unquoted identifiers and puts them in the default APP schema,
            // which is why later checks use APP, ACCOUNTS and ID.
            st.execute("CREATE TABLE Accounts (Id INT PRIMARY KEY, Name VARCHAR(20))");
            st.execute("CREATE INDEX ix_name ON Accounts (Name)");
            st.execute("INSERT INTO Accounts VALUES (1, 'Acme'), (2, 'Initech')");
        }
        conn = connection(new HashMap<String, String>());
    }

    @AfterEach
    void close() throws Exception {
        derby.close();
    }

    /**
     * Side effect: this replaces the provider field that run and tracked use, so a test that calls
     * it again switches both the connection and the provider. The provider's connection is set
     * directly to the shared Derby connection.
     */
    private Connection2 connection(Map<String, String> props) {
        props.put("URL", url);
        Connection2 c = new Connection2(props);
        provider = new SalesforceDataTypes(c);
        provider.connection = derby;
        return c;
    }

    /**
     * Parsing happens before execution, so a malformed statement throws from StatementList.parse
     * before the executor runs anything.
     */
    private QueryResult run(String sql) throws Exception {
        QueryExecutor executor = new QueryExecutor(false);
        executor.setConnection(conn);
        executor.setProvider(provider);
        executor.setStatements(StatementList.parse(sql));
        return executor.run(new ExecutionContext());
    }

    /**
     * Derby stores the names upper-case, so callers pass SALES or HR rather than the spelling used
     * in the SQL.
     */
    private boolean schemaExists(String name) throws Exception {
        try (ResultSet rs = derby.getMetaData().getSchemas(null, name)) {
            return rs.next();
        }
    }

    @Test
    void createSchemaIsParsedAndRunOnTheDatabase() throws Exception {
        // The update count is 1 when the schema is created and 0 when IF NOT EXISTS finds it. The
        // second call shows that the existence check ignores case, because Sales matches sales.
        assertEquals(1, run("CREATE SCHEMA IF NOT EXISTS sales").getUpdateCount());
        assertTrue(schemaExists("SALES"));
        assertEquals(0, run("CREATE SCHEMA IF NOT EXISTS Sales").getUpdateCount());
        // Without IF NOT EXISTS the statement reaches Derby, which raises SQLException for the
        // duplicate.
        assertThrows(java.sql.SQLException.class, () -> run("CREATE SCHEMA sales"));
        MetadataException e = assertThrows(MetadataException.class, () -> StatementList.parse("CREATE SCHEMA"));
        assertTrue(e.getMessage().contains("Expected schema name but statement ended prematurely."), e.getMessage());
    }

    @Test
    void dropSchemaRunsThroughTheProviderAndReportsOneUpdate() throws Exception {
        run("CREATE SCHEMA sales");
        assertEquals(1, run("DROP SCHEMA sales").getUpdateCount());
        assertFalse(schemaExists("SALES"));

        // The second drop fails in the provider's own check, not in Derby, and the message quotes
        // the name as written in lower case.
        MetadataException unknown = assertThrows(MetadataException.class, () -> run("DROP SCHEMA sales"));
        assertTrue(unknown.getMessage().contains("The schema [sales] does not exist."), unknown.getMessage());
        run("CREATE SCHEMA hr");
        try (Statement st = derby.createStatement()) {
            st.execute("CREATE TABLE hr.staff (Id INT)");
        }
        // Derby refuses to drop a schema that still holds a table; the SQLException comes through
        // and HR remains.
        assertThrows(java.sql.SQLException.class, () -> run("DROP SCHEMA hr"));
        assertTrue(schemaExists("HR"));
    }

    @Test
    void dropSchemaForgetsTheMetadataOnlyWhenResetSchemaCacheOnDDLIsSet() throws Exception {
        // Each pass builds a new connection, so its metadata is read fresh. The column added in
        // pass one is therefore already in pass two's before count, and only the new Extra column
        // should appear late. A different column name is used each pass because Extra1 stays in
        // the table.
        for (boolean reset : new boolean[] { false, true }) {
            Map<String, String> props = new HashMap<String, String>();
            props.put("ResetSchemaCacheOnDDL", String.valueOf(reset));
            conn = connection(props);
            int before = conn.getMetadata().getColumns(null, "APP", "ACCOUNTS").length;
            try (Statement st = derby.createStatement()) {
                // The ALTER goes straight to Derby, so the connection's cached metadata does not
                // know about it.
                st.execute("ALTER TABLE Accounts ADD COLUMN Extra" + (reset ? 2 : 1) + " INT");
            }
            // DDL run through the executor clears the cached columns only when
            // ResetSchemaCacheOnDDL is true; with false, the old count of before is still
            // returned.
            run("CREATE SCHEMA tmp; DROP SCHEMA tmp");
            assertEquals(reset ? before + 1 : before, conn.getMetadata().getColumns(null, "APP", "ACCOUNTS").length, "reset " + reset);
        }
    }

    @Test
    void loadFolderOptionsAreParsed() throws Exception {
        // Options keep the order they were written in, and the Projection literal keeps its text
        // unchanged, commas and AS included.
        LoadFolderStatement load = (LoadFolderStatement) StatementList.parse(
                "LOADFOLDER INTO Files WITH (OnModified = 'UPSERT', Projection = 'Name AS FileName, Size AS Bytes')").first();
        assertEquals("Files", load.getTable().getName());
        List<String> names = new ArrayList<String>();
        for (StatementOption option : load.getOptions()) {
            names.add(option.getName());
        }
        assertEquals(List.of("OnModified", "Projection"), names);
        assertEquals("Name AS FileName, Size AS Bytes", load.getOptions().get(1).getValue().getLiteral().getValue());
        // The INTO clause is optional, and the options still parse without it.
        LoadFolderStatement noInto = (LoadFolderStatement) StatementList.parse("LOADFOLDER WITH (OnModified = 'APPEND')").first();
        assertEquals("OnModified", noInto.getOptions().get(0).getName());

        // The OnModified value is checked at parse time, so MERGE is rejected before anything
        // runs.
        MetadataException wrong = assertThrows(MetadataException.class,
                () -> StatementList.parse("LOADFOLDER INTO Files WITH (OnModified = 'MERGE')"));
        assertTrue(wrong.getMessage().contains("Wrong value for OnModified: 'MERGE'. Allowed values are UPSERT and APPEND"),
                wrong.getMessage());
        MetadataException unsupported = assertThrows(MetadataException.class,
                () -> StatementList.parse("LOADFOLDER INTO Files WITH (OnSuccessFolder = '/done')"));
        assertEquals("Option OnSuccessFolder not supported yet.", unsupported.getMessage());
    }

    /**
     * The permission check happens in init or prepare, before execute, so callers that expect a
     * refusal never reach execute.
     */
    private LoadMemoryCommand loadMemory(String sql, int permissions) throws Exception {
        LoadMemoryCommand command = new LoadMemoryCommand();
        command.init(conn.getSession(), new CommandRequest(sql), new ExecutionContext(), permissions);
        command.prepare();
        return command;
    }

    @Test
    void loadMemoryMakesTheTargetTableInTheSessionAndRunsTheStatement() throws Exception {
        // The target table is created in the session under the key cache, and cell values come
        // back as strings, so 7 reads as "7".
        QueryResult result = loadMemory("INSERT INTO Cache (Id, Name) VALUES (7, 'Acme')", CommandBase.ALL).execute();
        assertEquals(1, result.getUpdateCount());
        List<ColumnProperties> rows = conn.getSession().getTable("cache");
        assertEquals(1, rows.size());
        assertEquals("7", rows.get(0).get("Id"));
        assertEquals("Acme", rows.get(0).get("Name"));

        // After the load, sys_syncstatus reports a RowCount of 1 and sys_identity reports an
        // Identity of 1.
        List<ColumnProperties> status = new SystemTableFactory().createSystemTable(null, null, "sys_syncstatus", conn)
                .getRows(conn.getSession(), LogLevel.None, null, null);
        assertEquals("1", status.get(0).get("RowCount"));
        List<ColumnProperties> identity = new SystemTableFactory().createSystemTable(null, null, "sys_identity", conn)
                .getRows(conn.getSession(), LogLevel.None, null, null);
        assertEquals("1", identity.get(0).get("Identity"));
    }

    @Test
    void loadMemoryIsCheckedBeforeItRuns() throws Exception {
        // A permission value of 1 is refused with a message naming LOADMEMORY, while 128 is
        // allowed to run the same statement.
        MetadataException refused = assertThrows(MetadataException.class, () -> loadMemory("INSERT INTO Cache (Id) VALUES (1)", 1));
        assertTrue(refused.getMessage().contains("LOADMEMORY"), refused.getMessage());
        assertEquals(1, loadMemory("INSERT INTO Cache (Id) VALUES (1)", 128).execute().getUpdateCount());

        // In describe-only mode, execute returns a result with no columns and creates no table.
        // The flag is switched back off so the later checks run for real.
        conn.getSession().setDescribeOnly(true);
        QueryResult described = loadMemory("INSERT INTO Other (Id) VALUES (1)", CommandBase.ALL).execute();
        assertEquals(0, described.getRows().getColumnCount());
        assertFalse(conn.getSession().containsTable("Other"));
        conn.getSession().setDescribeOnly(false);

        // Both are rejected at execute: a statement other than INSERT, and an INSERT that has no
        // column list.
        assertThrows(MetadataException.class, () -> loadMemory("CREATE SCHEMA x", CommandBase.ALL).execute());
        assertThrows(MetadataException.class, () -> loadMemory("INSERT INTO Cache VALUES (1)", CommandBase.ALL).execute());
    }

    /**
     * A null query means no WHERE filter, so every row of the system table is returned.
     */
    private List<ColumnProperties> rows(String table, AbstractTableState query) throws Exception {
        return new SystemTableFactory().createSystemTable(null, null, table, conn).getRows(conn.getSession(), LogLevel.None, query, null);
    }

    /**
     * Returns the first row whose column equals value, or null when no row matches. Calling
     * value.equals keeps a null cell from throwing.
     */
    private static ColumnProperties find(List<ColumnProperties> rows, String column, String value) {
        for (ColumnProperties row : rows) {
            if (value.equals(row.get(column))) {
                return row;
            }
        }
        return null;
    }

    @Test
    void connectionPropertiesAreServedWithSecretsMasked() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        props.put("Password", "hunter2");
        props.put("OAuthClientSecret", "s3cret");
        props.put("OAuthAccessToken", "eyJ0eXAi");
        props.put("OAuthSettingsLocation", "externalToken://vault/settings");
        props.put("OrganizationURL", "https://org.example");
        props.put("_sapcsrftoken", "abc");
        conn = connection(props);
        // Secret values come back as five asterisks. The externalToken setting keeps its scheme
        // prefix and masks only the remainder. Ordinary values are shown as given, along with
        // their category and required flag.
        List<ColumnProperties> rows = rows("sys_connection_properties", null);
        assertEquals("*****", find(rows, "Name", "Password").get("Value"));
        assertEquals("*****", find(rows, "Name", "OAuthClientSecret").get("Value"));
        assertEquals("*****", find(rows, "Name", "OAuthAccessToken").get("Value"));
        assertEquals("externalToken://*****", find(rows, "Name", "OAuthSettingsLocation").get("Value"));
        ColumnProperties org = find(rows, "Name", "OrganizationURL");
        assertEquals("https://org.example", org.get("Value"));
        assertEquals("Authentication", org.get("Category"));
        assertEquals("true", org.get("Required"));
        assertNull(find(rows, "Name", "RTK"), "a property the connector does not support is left out");

        // Filtering on IsSessionProperty = true leaves only the _sapcsrftoken property, and its
        // value is shown unmasked.
        SelectNode query = new SelectNode(null);
        query.setWhere(new Comparison(new ColumnReference(null, "IsSessionProperty"), ComparisonOperator.EQUAL,
                new ExpressionSource(LiteralType.BOOLEAN, "true")));
        List<ColumnProperties> session = rows("sys_connection_props", query);
        assertEquals(1, session.size());
        assertEquals("_sapcsrftoken", session.get(0).get("Name"));
        assertEquals("abc", session.get(0).get("Value"));

        // Setting a new WHERE replaces the previous one, so this query filters only by platform.
        query.setWhere(new Comparison(new ColumnReference(null, "platform"), ComparisonOperator.EQUAL,
                new ExpressionSource(LiteralType.STRING, "odbc")));
        assertTrue(rows("sys_connection_props", query).isEmpty(), "a platform without a catalogue has no properties");
    }

    @Test
    void instructionsAndMetadataTablesHaveRealRows() throws Exception {
        // The single instruction row begins with an "Applies to" header line, then the platform
        // line separator, then a Markdown heading.
        List<ColumnProperties> instructions = rows("sys_instructions", null);
        assertEquals(1, instructions.size());
        String text = instructions.get(0).get("Instruction");
        assertTrue(text.startsWith("Applies to: Examplesoft Driver for Dynamics365 build 26.0.9770.0." + System.lineSeparator()
                + "# Connecting to Dynamics 365"), text);

        assertNotNull(find(rows("sys_tables", null), "TABLE_NAME", "ACCOUNTS"));
        // Accounts has a single-column primary key, so exactly one key row, ID, is expected.
        List<ColumnProperties> keys = rows("sys_primarykeys", null);
        assertEquals(1, keys.size());
        assertEquals("ID", keys.get(0).get("COLUMN_NAME"));
        SelectNode query = new SelectNode(null);
        query.setWhere(new Comparison(new ColumnReference(null, "TABLE_NAME"), ComparisonOperator.EQUAL,
                new ExpressionSource(LiteralType.STRING, "NOPE")));
        // A TABLE_NAME filter that matches nothing gives an empty list; without a filter, Accounts
        // contributes its two columns, Id and Name.
        assertTrue(rows("sys_tablecolumns", query).isEmpty());
        assertEquals(2, rows("sys_tablecolumns", null).stream().filter(r -> "ACCOUNTS".equals(r.get("TABLE_NAME"))).count());

        MetadataException unknown = assertThrows(MetadataException.class, () -> rows("sys_nothing", null));
        assertEquals("The table [sys_nothing] does not exist.", unknown.getMessage());
    }

    @Test
    void characterSetsListTheTable() throws Exception {
        // Four VARCHAR descriptors with ordinals 1 to 4, in the order buildCharsetResult is read
        // below.
        ColumnInfo[] columns = new ColumnInfo[4];
        String[] names = { "CHARACTER_SET_NAME", "DEFAULT_COLLATE_NAME", "DESCRIPTION", "MAXLEN" };
        for (int i = 0; i < names.length; i++) {
            columns[i] = new ColumnInfo(i + 1, null, null, "CHARACTER_SETS", names[i], Types.VARCHAR, 0, 64, 64, 0, false, false,
                    true, true, true, false, false, null, null, null);
        }
        TableSpec sets = new CharacterSetsTable(columns).buildCharsetResult();
        Map<String, String> byName = new HashMap<String, String>();
        while (sets.next()) {
            // getObject is zero-based here: index 0 is the character set name and indexes 1 to 3
            // are the other three columns.
            byName.put((String) sets.getObject(0), sets.getObject(1) + " | " + sets.getObject(2) + " | " + sets.getObject(3));
        }
        // The table holds 41 character sets; for utf8 the expected row is utf8_general_ci, UTF-8
        // Unicode and a maximum length of 3.
        assertEquals(41, sets.getRowCount());
        assertEquals("utf8_general_ci | UTF-8 Unicode | 3", byName.get("utf8"));
    }

    @Test
    void indexMetadataListsPrimaryAndIndexColumns() throws Exception {
        List<String> reported = new ArrayList<String>();
        ColumnInfo[] header = new ColumnInfo[] { column("TABLE_NAME"), column("COLUMN_NAME"), column("INDEX_NAME"), column("SEQ_IN_INDEX") };
        List<SchemaEntry> schemas = List.of(new SchemaEntry("APP", new JdbcMetadataProvider(conn)));
        // The callback collects any reported error messages, and the list must stay empty for
        // Derby's index metadata.
        TableSpec rows = new IndexMetaDataResultSet(new MetaDataConnection(schemas, "SELECT * FROM STATISTICS", header,
                (code, query, message) -> reported.add(message)), new QueryParameter[0]).execute();
        List<String> lines = new ArrayList<String>();
        while (rows.next()) {
            lines.add(rows.getObject(0) + " " + rows.getObject(1) + " " + rows.getObject(2) + " " + rows.getObject(3));
        }
        // The primary key is listed as PRIMARY, and the secondary index appears as NAME_IX_NAME
        // rather than IX_NAME; each index has one column at position 1.
        assertEquals(List.of("ACCOUNTS ID PRIMARY 1", "ACCOUNTS NAME NAME_IX_NAME 1"), lines);
        assertTrue(reported.isEmpty(), reported.toString());

        // No error callback is given, and a parameter of INDEX_NAME = IX_NAME still selects
        // exactly one of the two rows.
        TableSpec one = new IndexMetaDataResultSet(new MetaDataConnection(schemas, "q", header, null),
                new QueryParameter[] { new QueryParameter("INDEX_NAME", "IX_NAME") }).execute();
        assertEquals(1, one.getRowCount());
    }

    private static ColumnInfo column(String name) {
        return new ColumnInfo(1, null, null, "STATISTICS", name, Types.VARCHAR, 0, 64, 64, 0, false, false, true, true, true,
                false, false, null, null, null);
    }

    private SelectNode select(String table, boolean tracked, String... columns) {
        SelectNode select = new SelectNode(null);
        // The change-tracking flag travels as a string property on the table name; the executor
        // reads it from there.
        select.setTable(TableName.builder(null, null, table).setProperty("other:supportschangetracking", String.valueOf(tracked)).build());
        NodeList<Expression> list = new NodeList<Expression>();
        for (String c : columns) {
            list.add(new ColumnReference(null, c));
        }
        select.setColumns(list);
        return select;
    }

    private QueryResult tracked(SelectNode select) throws Exception {
        TrackedQueryExecutor executor = new TrackedQueryExecutor(new QueryText(select), null);
        executor.setConnection(conn);
        executor.setProvider(provider);
        return executor.run(new ExecutionContext());
    }

    @Test
    void theChangeTrackingFlagOfTheRenderedTableReachesQueryExecution() throws Exception {
        // With the flag true the result reports change tracking, and its rows come from Derby;
        // getObject(1) is the Name column, zero-based, so Acme is the first row.
        QueryResult result = tracked(select("Accounts", true, "Id", "Name"));
        assertTrue(result.isChangeTracking());
        assertTrue(result.getRows().next());
        assertEquals("Acme", result.getRows().getObject(1));
        assertFalse(tracked(select("Accounts", false, "Name")).isChangeTracking());
    }
}
