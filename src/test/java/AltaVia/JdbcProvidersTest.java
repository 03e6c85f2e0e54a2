/*
 * Exercises the JDBC providers against live databases: Derby embedded in a temporary folder,
 * SQLite files in that folder, and a MariaDB server whose address and credentials come from system
 * properties, environment variables or defaults. The helpers build settings maps, run statements,
 * and flatten query results and column lists into strings, so each test can compare a whole table
 * or column set in one assertion. Each provider is built from settings, opened, used to create,
 * copy and merge tables, and closed. The factory test checks which provider class each driver name
 * yields and how pooled providers are shared and released.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JDBC destination providers on real databases (embedded Derby, a SQLite file, the MariaDB server .ci/run starts),
 * SingleStore's upsert run on MariaDB, and ConnectionFactory picking and pooling providers.
 */
class JdbcProvidersTest {
    /**
     * Each MariaDB setting is read from a system property first, then from an environment
     * variable, then from the default.
     */
    static final String HOST = setting("mariadb.host", "MARIADB_HOST", "127.0.0.1");
    static final String PORT = setting("mariadb.port", "MARIADB_PORT", "3306");
    static final String USER = setting("mariadb.user", "MARIADB_USER", "altavia");
    static final String PASSWORD = setting("mariadb.password", "MARIADB_PASSWORD", "altavia");
    static final String DATABASE = setting("mariadb.database", "MARIADB_DATABASE", "altavia_test");

    /**
     * A fresh folder per test, so Derby and SQLite files never carry over from one test to the
     * next.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void quietDerby() {
        // Derby writes its log through this static field instead of to a file in the working
        // directory.
        System.setProperty("derby.stream.error.field", "java.lang.System.err");
    }

    static String setting(String property, String env, String defaultValue) {
        // The environment value is only getProperty's fallback, so a property that is set wins
        // over the environment; an empty string from either source also falls back to
        // defaultValue.
        String value = System.getProperty(property, System.getenv(env));
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    static ConnectionSettings props(String... nameValues) {
        Map<String, String> map = new HashMap<String, String>();
        // Arguments are read as name/value pairs; an odd count fails with
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put(nameValues[i], nameValues[i + 1]);
        }
        return new ConnectionSettings(map);
    }

    /**
     * Same pairing as props, but it returns the bare HashMap that buildConnectionUrl takes.
     */
    static HashMap<String, String> map(String... nameValues) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put(nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    static void run(JdbcProvider provider, String... sql) throws Exception {
        for (String s : sql) {
            // Each string runs as its own command, in the order given.
            provider.execute(new QueryCommand(QueryText.of(s), 1), null, 0);
        }
    }

    static List<String> rows(JdbcProvider provider, String sql) throws Exception {
        List<String> rows = new ArrayList<String>();
        MetadataRow r = provider.executeQuery(sql, null);
        try {
            while (r.next()) {
                // Columns are read by label, so queries alias theirs to ID and NAME; a SQL NULL
                // comes out as the text null, as in null:second.
                rows.add(r.getString("ID") + ":" + r.getString("NAME"));
            }
        } finally {
            // Closed in finally so that a failing read still releases the result.
            r.close();
        }
        return rows;
    }

    static String names(ColumnInfo[] columns) {
        StringBuilder sb = new StringBuilder();
        for (ColumnInfo c : columns) {
            // Example: a key column ID and a plain column NAME give ID*,NAME.
            sb.append(sb.length() > 0 ? "," : "").append(c.getName()).append(c.isKey() ? "*" : "");
        }
        return sb.toString();
    }

    static MariaDbPlatform maria() {
        return new MariaDbPlatform(props("server", HOST, "port", PORT, "database", DATABASE, "user", USER, "password", PASSWORD));
    }

    // ---------------------------------------------------------------- Derby

    @Test
    void derbyBuildsAndParsesItsUrl() throws Exception {
        DerbyDriver derby = new DerbyDriver(props());
        // The database setting becomes the path after jdbc:derby:; a path that doesn't exist is
        // refused, and so is a map with no database setting.
        assertEquals("jdbc:derby:" + dir, derby.buildConnectionUrl(map("database", dir.toString())));
        // The text after the first ; is split into name=value entries, and the path goes under
        // file.
        Hashtable parsed = derby.parseConnectionUrl("jdbc:derby:db/d;create=true");
        assertEquals("db/d", parsed.get("file"));
        assertEquals("true", parsed.get("create"));
        assertThrows(MetadataException.class, () -> derby.buildConnectionUrl(map("database", dir.resolve("missing").toString())));
        assertThrows(MetadataException.class, () -> derby.buildConnectionUrl(map()));
    }

    @Test
    void derbyListsCopiesAndMergesTables() throws Exception {
        DerbyDriver derby = new DerbyDriver(props("connectionstring", "jdbc:derby:" + dir.resolve("db") + ";create=true"));
        derby.open();
        run(derby, "CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20))", "INSERT INTO T VALUES (1, 'a'), (2, 'b')");
        // The provider reports one fixed catalog name, and Derby's default APP schema is listed
        // under it.
        assertEquals("CData", derby.getCatalogs()[0].name);
        boolean app = false;
        for (SchemaInfo s : derby.getSchemas(null)) {
            app |= s.name.equals("APP") && s.catalog.equals("CData");
        }
        assertTrue(app);
        ColumnInfo[] columns = derby.getColumns(null, "APP", "T", null);
        assertEquals("ID*,NAME", names(columns));
        assertEquals(20, columns[1].getPrecision());

        TableName t = TableName.builder(null, "APP", "T").build();
        // The lower-case name comes back as T_STAGE because Derby folds unquoted names to upper
        // case; the copy starts with no rows.
        TableName stage = derby.copyTableStructure(t, TableName.builder(null, "APP", "t_stage").build(), true, new AlterOptions());
        assertEquals("T_STAGE", stage.getName());
        assertEquals(List.of(), rows(derby, "SELECT * FROM T_STAGE"));
        run(derby, "INSERT INTO T_STAGE VALUES (2, 'B'), (3, 'c')");
        // Merging by key updates row 2 to B, adds row 3 and leaves row 1 as it was.
        derby.mergeTable(stage, t, new AlterOptions());
        assertEquals(List.of("1:a", "2:B", "3:c"), rows(derby, "SELECT * FROM T ORDER BY ID"));

        // 16 and 4 are java.sql.Types.BOOLEAN and INTEGER, so true becomes 1; below, the UUID with
        // target 12 (VARCHAR) becomes its text form.
        assertEquals(1, derby.convertValue(true, 16, 4));
        UUID id = UUID.randomUUID();
        assertEquals(id.toString(), derby.convertValue(id, 66647, 12));
        derby.close();
    }

    @Test
    void derbyWritesASelectWithItsFunctionAndPaging() throws Exception {
        DerbyDriver derby = new DerbyDriver(props("connectionstring", "jdbc:derby:" + dir.resolve("db") + ";create=true"));
        run(derby, "CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20))", "INSERT INTO T VALUES (1, 'xxb'), (2, 'xb')");
        ExpressionList<MappedExpression> args = new ExpressionList<MappedExpression>();
        args.add(new ColumnReference(null, "NAME"));
        args.add(new ExpressionSource(LiteralType.STRING, "b"));
        SelectNode select = new SelectNode(null);
        select.setTable(TableName.builder(null, "APP", "T").build());
        // INDEXOF is rendered as LOCATE minus 1, which turns Derby's 1-based position into a
        // 0-based one.
        select.getColumns().add(new ExpressionFunction("INDEXOF", args));
        select.limit = new ExpressionSource(LiteralType.NUMBER, "1");
        select.offset = new ExpressionSource(LiteralType.NUMBER, "1");
        String sql = derby.toSql(select);
        assertEquals("SELECT (LOCATE('b', \"NAME\") - 1) FROM \"APP\".\"T\" OFFSET 1 ROWS FETCH NEXT 1 ROWS ONLY", sql);
        MetadataRow r = derby.executeQuery(sql, null);
        assertTrue(r.next());
        // OFFSET 1 skips the 'xxb' row and FETCH 1 keeps 'xb': LOCATE gives 2, and minus 1 that is
        // 1. Derby labels the unnamed column 1.
        assertEquals(1, r.getInt("1"));
        r.close();
        derby.close();
    }

    // ---------------------------------------------------------------- SQLite

    @Test
    void sqliteBuildsAndParsesItsUrl() throws Exception {
        // The file is created first because a path that doesn't exist is refused, as the last
        // assertion shows.
        Path file = Files.createFile(dir.resolve("a.db"));
        SqliteProvider sqlite = new SqliteProvider(props());
        assertEquals("jdbc:sqlite:" + file, sqlite.buildConnectionUrl(map("datasource", file.toString())));
        // The path before ? goes under file, and each query parameter goes under its own name.
        Hashtable parsed = sqlite.parseConnectionUrl("jdbc:sqlite:a.db?journal_mode=WAL");
        assertEquals("a.db", parsed.get("file"));
        assertEquals("WAL", parsed.get("journal_mode"));
        assertThrows(MetadataException.class, () -> sqlite.buildConnectionUrl(map("database", dir.resolve("missing.db").toString())));
    }

    @Test
    void sqliteListsReplacesCopiesAndConvertsValues() throws Exception {
        SqliteProvider sqlite = new SqliteProvider(props("connectionstring", "jdbc:sqlite:" + dir.resolve("s.db")));
        sqlite.open();
        run(sqlite, "CREATE TABLE t (id INT, id_x INTEGER PRIMARY KEY, name TEXT, at TIME)");
        SchemaInfo[] schemas = sqlite.getSchemas(null);
        assertEquals("CData.SQLite", schemas[0].catalog + "." + schemas[0].name);
        // the key is id_x: the column id, whose name is a part of it, is no key
        assertEquals("id,id_x*,name,at", names(sqlite.getColumns(null, null, "t", null)));

        ColumnInfo[] columns = sqlite.getColumns(null, null, "t", null);
        // The replace statement covers columns 1 and 2 (id_x and name); both runs use key 7, so
        // the second replaces the first and leaves one row whose unbound id is null.
        PreparedStatement replace = sqlite.buildReplaceStatement(TableName.builder(null, null, "t").build(), columns, new Integer[] { 1, 2 });
        for (String name : new String[] { "first", "second" }) {
            sqlite.bindParameters(replace, new Object[] { 7, name });
            replace.executeUpdate();
        }
        replace.close();
        assertEquals(List.of("null:second"), rows(sqlite, "SELECT id AS ID, name AS NAME FROM t"));

        TableName copy = sqlite.copyTableStructure(TableName.builder(null, null, "t").build(), TableName.builder(null, null, "t2").build(), true, new AlterOptions());
        // The copy keeps the columns but marks none of them as key, and it gets no rows.
        assertEquals("id,id_x,name,at", names(sqlite.getColumns(null, null, copy.getName(), null)));
        assertEquals(List.of(), rows(sqlite, "SELECT id AS ID, name AS NAME FROM t2"));

        assertEquals(1, sqlite.convertValue(true, 16, 0));
        Time time = new Time(Time.valueOf("10:00:00").getTime() + 5);
        // 92 is java.sql.Types.TIME; the 5 ms added to 10:00 show up as .005 in the text.
        assertEquals("10:00:00.005", sqlite.convertValue(time, 92, 0));
        run(sqlite, "UPDATE t SET at = '10:00:00.005'");
        try (Statement st = sqlite.connection.createStatement(); ResultSet rs = st.executeQuery("SELECT at FROM t")) {
            assertTrue(rs.next());
            // Reading the stored text back as TIME keeps the milliseconds as well.
            assertEquals("10:00:00.005", sqlite.readValue(rs, 0, 92).toString());
        }
        sqlite.close();
    }

    // ---------------------------------------------------------------- MariaDB and SingleStore

    @Test
    void mariaDbBuildsItsUrlCopiesAndMergesTables() throws Exception {
        MariaDbPlatform maria = maria();
        // The URL carries user and password as query parameters; parsing stores host, port and
        // database under capitalised keys and each query parameter under its own name.
        assertEquals("jdbc:mariadb://" + HOST + ":" + PORT + "/" + DATABASE + "?user=" + USER + "&password=" + PASSWORD,
                maria.buildConnectionUrl(map("server", HOST, "port", PORT, "database", DATABASE, "user", USER, "password", PASSWORD)));
        Hashtable parsed = maria.parseConnectionUrl("jdbc:mariadb://h:3307/d?user=u");
        assertEquals("h/3307/d/u", parsed.get("Server") + "/" + parsed.get("Port") + "/" + parsed.get("Database") + "/" + parsed.get("user"));
        maria.open();
        boolean found = false;
        for (CatalogInfo c : maria.getCatalogs()) {
            found |= DATABASE.equals(c.name);
        }
        assertTrue(found);
        // The tables are dropped first because the MariaDB database is shared and outlives the
        // test.
        run(maria, "DROP TABLE IF EXISTS m_t", "DROP TABLE IF EXISTS m_stage",
                "CREATE TABLE m_t (ID INT PRIMARY KEY, NAME VARCHAR(20), AT DATETIME)", "INSERT INTO m_t VALUES (1, 'a', '2024-01-02 03:04:05'), (2, 'b', NULL)");
        assertEquals("ID*,NAME,AT", names(maria.getColumns(DATABASE, null, "m_t", null)));

        TableName t = TableName.builder(DATABASE, null, "m_t").build();
        TableName stage = maria.copyTableStructure(t, TableName.builder(DATABASE, null, "m_stage").build(), true, new AlterOptions());
        assertEquals("ID*,NAME,AT", names(maria.getColumns(DATABASE, null, stage.getName(), null)));
        run(maria, "INSERT INTO m_stage VALUES (2, 'B', NULL), (3, 'c', NULL)");
        // Same merge as on Derby: row 2 is updated, row 3 added and row 1 kept.
        maria.mergeTable(stage, t, new AlterOptions());
        assertEquals(List.of("1:a", "2:B", "3:c"), rows(maria, "SELECT * FROM m_t ORDER BY ID"));
        // buildMaxQuery labels its result ID, and after the merge the largest ID is 3.
        MetadataRow max = maria.executeQuery(maria.buildMaxQuery("ID", DATABASE, null, "m_t"), null);
        assertTrue(max.next());
        assertEquals(3, max.getInt("ID"));
        max.close();

        try (Statement st = maria.connection.createStatement(); ResultSet rs = st.executeQuery("SELECT AT FROM m_t WHERE ID = 1")) {
            assertTrue(rs.next());
            // 93 is java.sql.Types.TIMESTAMP; the DATETIME value at column index 0 comes back as
            // an equal Timestamp.
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), maria.readValue(rs, 0, 93));
        }
        UUID id = UUID.randomUUID();
        assertEquals(id.toString(), maria.convertValue(id, 66647, 12));
        maria.close();
    }

    @Test
    void singleStoreUpsertRunsOnMariaDb() throws Exception {
        // SingleStore's driver cannot be had: its provider runs on MariaDB's driver, which speaks the same SQL
        List<ResultSet> results = new ArrayList<ResultSet>();
        // The subclass loads MariaDB's driver in place of its own and records every ResultSet its
        // queries open, so the test can check afterwards which of them were closed.
        SingleStoreDialect store = new SingleStoreDialect(props("connectionstring", "jdbc:mariadb://" + HOST + ":" + PORT + "/" + DATABASE, "user", USER,
                "password", PASSWORD)) {
            @Override
            protected DriverProvider loadDriver(String url, String user, HashMap<String, String> properties) {
                return DriverProvider.forClassName("org.mariadb.jdbc.Driver");
            }

            @Override
            public MetadataRow executeQuery(String sql, Object parameters) throws Exception {
                results.add(connection.createStatement().executeQuery(sql));
                return new MetadataRow(results.get(results.size() - 1));
            }
        };
        store.open();
        run(store, "DROP TABLE IF EXISTS s_t", "DROP TABLE IF EXISTS s_src", "CREATE TABLE s_t (ID INT, NAME VARCHAR(20), UNIQUE KEY (ID), KEY (NAME))",
                "CREATE TABLE s_src (ID INT, NAME VARCHAR(20))", "INSERT INTO s_t VALUES (1, 'a'), (2, 'b')", "INSERT INTO s_src VALUES (2, 'B'), (3, 'c')");
        // Cleared so that the first recorded result is the first query that getColumns runs.
        results.clear();
        ColumnInfo[] columns = store.getColumns(DATABASE, null, "s_t", null);
        // Only the UNIQUE KEY column is marked as key; the plain KEY on NAME is not.
        assertEquals("ID*,NAME", names(columns));
        assertTrue(results.get(0).isClosed(), "SHOW KEYS closed");
        // With ID as the key column, rows 2 and 3 from s_src update and add rows in s_t, and row 1
        // stays.
        store.upsert(TableName.builder(null, null, "s_src").build(), TableName.builder(null, null, "s_t").build(), new ColumnInfo[] { columns[0] }, columns,
                new AlterOptions());
        assertEquals(List.of("1:a", "2:B", "3:c"), rows(store, "SELECT * FROM s_t ORDER BY ID"));
        // buildInsertSql is checked as text only: names in backquotes, the source aliased B, and
        // every column set from VALUES on a duplicate key.
        assertEquals("INSERT INTO t(`id`,`name`) SELECT `id`,`name` FROM s AS B ON DUPLICATE KEY UPDATE `id`=VALUES(`id`),`name`=VALUES(`name`)",
                store.buildInsertSql("t", "s", List.of("id", "name"), new int[] { 0 }));
        store.close();
    }

    // ---------------------------------------------------------------- ConnectionFactory

    @Test
    void factoryPicksAndPoolsProvidersByDriverClass() throws Exception {
        ConnectionFactory factory = new ConnectionFactory(props());
        String url = "jdbc:sqlite:" + dir.resolve("f.db");
        // The driver class name alone picks the provider; the connection string is the same SQLite
        // URL in every call.
        assertInstanceOf(SqliteProvider.class, factory.createConnection("org.sqlite.JDBC", hash(url)));
        assertInstanceOf(DerbyDriver.class, factory.createConnection("org.apache.derby.jdbc.EmbeddedDriver", hash(url)));
        assertInstanceOf(MariaDbPlatform.class, factory.createConnection("org.mariadb.jdbc.Driver", hash(url)));
        assertInstanceOf(SingleStoreDialect.class, factory.createConnection("cdata.jdbc.singlestore.SingleStoreDriver", hash(url)));
        assertInstanceOf(OracleProvider.class, factory.createConnection("oracle.jdbc.OracleDriver", hash(url)));
        // This driver's provider is checked by its platform name rather than by its class.
        assertEquals("Redshift", ((JdbcProvider) factory.createConnection("cdata.jdbc.redshift.RedshiftDriver", hash(url))).getPlatformName());
        assertInstanceOf(VendorProvider.class, factory.createConnection("cdata.jdbc.excel.ExcelDriver", hash(url)));
        // An unknown driver class falls back to GenericJdbcProvider.
        assertInstanceOf(GenericJdbcProvider.class, factory.createConnection("com.example.Driver", hash(url)));

        Hashtable pooling = hash("pooling://org.sqlite.JDBC/" + url);
        JdbcProvider pooled = (JdbcProvider) factory.createConnection("my.PoolingDriver", pooling);
        assertInstanceOf(SqliteProvider.class, pooled);
        // The provider is chosen by the inner driver class but keeps the outer name as driverName,
        // and the settings table is rewritten in place to hold the inner URL.
        assertEquals("my.PoolingDriver", pooled.driverName);
        assertEquals(url, pooling.get("connectionstring"));

        ConnectionSource first = factory.getPooledConnection("org.sqlite.JDBC", hash(url));
        // Pooled providers are shared per driver and connection string: the same pair returns the
        // same instance, while a different URL gets a new one.
        assertSame(first, factory.getPooledConnection("org.sqlite.JDBC", hash(url)));
        assertNotSame(first, factory.getPooledConnection("org.sqlite.JDBC", hash(url + "?x=1")));
        assertNotNull(((JdbcProvider) first).connection);
        factory.closeAll();
        // closeAll drops each pooled connection and empties the pool, so the next request builds a
        // new provider.
        assertNull(((JdbcProvider) first).connection);
        assertNotSame(first, factory.getPooledConnection("org.sqlite.JDBC", hash(url)));
        factory.closeAll();
    }

    /**
     * A raw Hashtable holding only the connection string, the form that createConnection and
     * getPooledConnection take.
     */
    static Hashtable hash(String connectionString) {
        Hashtable<String, String> hash = new Hashtable<String, String>();
        hash.put("connectionstring", connectionString);
        return hash;
    }

    // ---------------------------------------------------------------- what is refused

    @Test
    void connectionsLackingWhatTheyNeedAreRefused() throws Exception {
        MetadataException noServer = assertThrows(MetadataException.class, () -> new MariaDbPlatform(props("database", "d")).open());
        // The error message names the missing setting.
        assertTrue(noServer.getMessage().contains("server"), noServer.getMessage());
        // A server alone is not enough to build a MariaDB URL, and SQLite refuses an empty map.
        assertThrows(MetadataException.class, () -> maria().buildConnectionUrl(map("server", HOST)));
        assertThrows(MetadataException.class, () -> new SqliteProvider(props()).buildConnectionUrl(map()));
    }

    @Test
    void aProviderWithoutMergeOrReplaceRefusesThem() throws Exception {
        GenericJdbcProvider generic = new GenericJdbcProvider(props("connectionstring", "jdbc:sqlite:" + dir.resolve("g.db")));
        generic.open();
        run(generic, "CREATE TABLE a (id INTEGER PRIMARY KEY, v TEXT)");
        // Opened on a SQLite file, GenericJdbcProvider still reads the columns and marks the key.
        assertEquals("id*,v", names(generic.getColumns(null, null, "a", null)));
        TableName a = TableName.builder(null, null, "a").build();
        // Merge and replace are refused with UnsupportedFeatureException rather than attempted.
        assertThrows(UnsupportedFeatureException.class, () -> generic.mergeTable(a, a, new AlterOptions()));
        assertThrows(UnsupportedFeatureException.class, () -> generic.buildReplaceStatement(a, new ColumnInfo[0], new Integer[0]));
        generic.close();
    }
}
