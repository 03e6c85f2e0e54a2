/*
 * Exercises result cursors, result buffers, type lists and small JDBC value classes, then drives
 * the MySQL result writer over real loopback sockets. One in-memory Derby database is shared by
 * the class, while each SQLite test opens its own empty in-memory database. The socket tests
 * either write through exchange and decode the raw packets with readPackets and strings, or run a
 * MariaDB JDBC client on a second thread against a handshake built by greet. Cursor tests build
 * parent and child results with derbyRows, wrap them, and check the rows and values they yield.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cursors over JDBC results and child rows, result buffers, type lists and small JDBC values, and the MySQL result writer. */
class CursorsAndValuesTest {
    /**
     * Set in openDerby and closed in closeDerby, so derbyRows works only between those two
     * class-level hooks.
     */
    static Connection derby;

    @BeforeAll
    static void openDerby() throws Exception {
        // Sends Derby's error log to standard error instead of a log file; it has to be set before
        // the first connection boots the engine.
        System.setProperty("derby.stream.error.field", "java.lang.System.err");
        // The memory: subprotocol keeps the database inside the JVM, and create=true makes it on
        // first use, so nothing is written to disk.
        derby = DriverManager.getConnection("jdbc:derby:memory:cursors;create=true");
    }

    @AfterAll
    static void closeDerby() throws Exception {
        derby.close();
    }

    /**
     * Every call opens a separate empty database, so a table made on one returned connection is
     * not visible on another; tests keep one connection for their whole body.
     */
    static Connection sqlite() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite::memory:");
    }

    /** A Derby result that can move back to its first row. */
    static DbQueryResultSet derbyRows(String sql) throws Exception {
        // Scroll-insensitive results can be repositioned, which child cursors need because they
        // are read again for every parent row.
        Statement st = derby.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        return new DbQueryResultSet(st, st.executeQuery(sql), 0, null);
    }

    // --- wrapping a JDBC result set ---

    @Test
    void wrapsASqliteResultWithTypeConversion() throws Exception {
        // Closing the connection at the end of the try drops the in-memory SQLite database, even
        // when an assertion fails.
        try (Connection c = sqlite(); Statement st = c.createStatement()) {
            DbQueryResultSet rs = new DbQueryResultSet(st,
                    st.executeQuery("SELECT 1 a, '__1_true__' b, x'00112233445566778899aabbccddeeff' u"), 0, null);
            // Column names come back in select order.
            assertArrayEquals(new String[] { "a", "b", "u" },
                    Arrays.stream(rs.getColumns()).map(ColumnInfo::getName).toArray());
            assertTrue(rs.next());
            // Indexes are zero-based here: 1 is column b, and the test expects its text to read
            // back as Boolean.TRUE.
            assertEquals(Boolean.TRUE, rs.getObject(1));
            // The sixteen blob bytes of column u, asked for with that type code, come back as a
            // UUID whose hex digits are the bytes in order.
            assertEquals(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"), rs.getObjectRange(2, 66647));
            // The integer column converts to whatever JDBC type is asked for: VARCHAR gives its
            // text, DECIMAL a BigDecimal.
            assertEquals("1", rs.getObjectRange(0, Types.VARCHAR));
            assertEquals(new java.math.BigDecimal("1"), rs.getObjectRange(0, Types.DECIMAL));
            // The query yields one row, so a second next returns false.
            assertFalse(rs.next());
            // After close, isOpen must report false; the try block still closes the statement and
            // connection.
            rs.close();
            assertFalse(rs.isOpen());
        }
    }

    @Test
    void ignoresConversionErrorsOnlyForTheTypesTheConnectionNames() throws Exception {
        // Four IgnoreTypeErrors settings: unset, the wildcard, the type requested below and an
        // unrelated type. Only the wildcard and the matching name turn the failed conversion of
        // 'x' to INTEGER into null; the other two throw.
        for (String ignored : new String[] { null, "*", "INTEGER", "BIGINT" }) {
            Map<String, String> props = new java.util.HashMap<>();
            if (ignored != null)
                props.put("IgnoreTypeErrors", ignored);
            // The provider reads IgnoreTypeErrors from the connection settings and is handed to
            // the wrapper as its last argument.
            JdbcProvider provider = new SalesforceDataTypes(new ConnectionSettings(props));
            try (Connection c = sqlite(); Statement st = c.createStatement()) {
                DbQueryResultSet rs = new DbQueryResultSet(st, st.executeQuery("SELECT 'x' AS word"), 0, provider);
                assertEquals("word", rs.getColumns()[0].getName());
                rs.next();
                // The setting is passed as the assertion message so a failure names the case that
                // broke.
                if ("*".equals(ignored) || "INTEGER".equals(ignored))
                    assertNull(rs.getObjectRange(0, Types.INTEGER), ignored);
                else
                    assertThrows(MetadataException.class, () -> rs.getObjectRange(0, Types.INTEGER), ignored);
            }
        }
    }

    @Test
    void givesTheColumnsTheirTablesFromTheQueryMapping() throws Exception {
        try (Connection c = sqlite(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE t (id INTEGER, name VARCHAR(20))");
            // Mapping entries line up with result columns by position: the first column gets table
            // Accounts, while the null second entry leaves the table name the driver reports, t.
            QueryMapping mapping = new QueryMapping(Arrays.asList(TableName.builder(null, null, "Accounts").build(), null));
            DbQueryResultSet rs = new DbQueryResultSet(st, st.executeQuery("SELECT id, name FROM t"), mapping, 0, null);
            ColumnInfo[] columns = rs.getColumns();
            assertEquals("Accounts", columns[0].getTableName());
            assertEquals("t", columns[1].getTableName());
            // The type name is the one declared in CREATE TABLE, as SQLite's metadata returns it.
            assertEquals("VARCHAR", columns[1].getTypeName());
        }
    }

    // --- crossing parent rows with child cursors ---

    static CursorColumn column(ChildCursor child, int sqlType, int maxLength) {
        // Reads position 0 of the given child cursor, or of the parent when child is null. The
        // final false keeps conversion and cutting by the handle; with true the next test expects
        // the text uncut despite a maximum length of 1.
        return new CursorColumn(child, 0, new ColumnHandle(sqlType, 0, maxLength), false);
    }

    @Test
    void crossesEachParentRowWithEveryChildRow() throws Exception {
        ChildCursor a = new ChildCursor(derbyRows("VALUES 'a1', 'a2'"));
        ChildCursor b = new ChildCursor(derbyRows("VALUES 'b1'"));
        TableSpec parent = derbyRows("VALUES 'p1', 'p2'");
        // An empty settings map ignores no type errors, which is why a bad conversion throws in
        // the next test.
        ResultSetCursor cursor = new ResultSetCursor(parent, new Connection2(Map.of()),
                new CursorColumn[] { column(null, Types.VARCHAR, 0), column(a, Types.VARCHAR, 0), column(b, Types.VARCHAR, 0) },
                new ChildCursor[] { a, b });
        List<String> rows = new ArrayList<>();
        // Rows come out as a nested loop with the last child varying fastest: 2 parent rows × 2
        // rows of a × 1 row of b = 4 rows, and a starts over for each parent row.
        while (cursor.next())
            rows.add(cursor.getObject(0) + "," + cursor.getObject(1) + "," + cursor.getObject(2));
        assertEquals(Arrays.asList("p1,a1,b1", "p1,a2,b1", "p2,a1,b1", "p2,a2,b1"), rows);
        // After four rows and the final false from next, the row index is 3, so it counts from
        // zero.
        assertEquals(3, cursor.getRowIndex());
        // Closing the cursor also closes the parent result.
        cursor.close();
        assertFalse(parent.isOpen());
    }

    @Test
    void convertsTheTextOfEachColumnToItsTypeAndCutsLongText() throws Exception {
        // One parent row of three text values; each CursorColumn picks its position in that row by
        // its second constructor argument.
        TableSpec parent = derbyRows("VALUES ('12', 'longer text', '2024-03-05 10:20:30')");
        CursorColumn number = new CursorColumn(null, 0, new ColumnHandle(Types.INTEGER, 0, 0), false);
        // A maximum length of 6 cuts 'longer text' to 'longer'.
        CursorColumn text = new CursorColumn(null, 1, new ColumnHandle(Types.VARCHAR, 0, 6), false);
        CursorColumn time = new CursorColumn(null, 2, new ColumnHandle(Types.TIMESTAMP, 0, 0), false);
        CursorColumn typed = new CursorColumn(null, 0, new ColumnHandle(Types.VARCHAR, 0, 1), true);
        ResultSetCursor cursor = new ResultSetCursor(parent, new Connection2(Map.of()),
                new CursorColumn[] { number, text, time, typed }, new ChildCursor[] { new ChildCursor(derbyRows("VALUES 1")) });
        assertTrue(cursor.next());
        assertEquals(12, cursor.getObject(0));
        assertEquals("longer", cursor.getObject(1));
        assertEquals(java.sql.Timestamp.valueOf("2024-03-05 10:20:30"), cursor.getObject(2));
        // The two-argument getObject converts to the requested type rather than the column's own,
        // so INTEGER 12 asked for as BIGINT becomes the Long 12L.
        assertEquals(12L, cursor.getObject(0, Types.BIGINT));
        assertEquals("12", cursor.getObject(3));
        // 'longer' is not an integer and no type errors are ignored, so the conversion throws.
        assertThrows(MetadataException.class, () -> cursor.getObject(1, Types.INTEGER));

        // The setting is lowercase 'integer' and still matches the INTEGER column, so the name is
        // compared ignoring case. 'x' then reads as null, while a requested BIGINT is not named
        // and still throws.
        ResultSetCursor lenient = new ResultSetCursor(derbyRows("VALUES 'x'"),
                new Connection2(Map.of("IgnoreTypeErrors", "integer")), new CursorColumn[] { number },
                new ChildCursor[] { new ChildCursor(derbyRows("VALUES 1")) });
        assertTrue(lenient.next());
        assertNull(lenient.getObject(0));
        assertThrows(MetadataException.class, () -> lenient.getObject(0, Types.BIGINT));
    }

    // --- the maximum of a modified-date column ---

    @Test
    void tracksTheLatestModifiedDateWhileStreaming() throws Exception {
        AlterOptions options = new AlterOptions();
        // The lowercase option matches the ModifiedOn column, which Derby stores uppercased
        // because it is unquoted, so the lookup ignores case.
        options.modifiedDateColumn = "modifiedon";
        MaxTrackingCursor cursor = new MaxTrackingCursor(derbyRows("SELECT * FROM (VALUES (1, TIMESTAMP('2024-01-01 00:00:00')),"
                + " (2, TIMESTAMP('2024-03-05 08:00:00')), (3, TIMESTAMP('2024-02-01 00:00:00'))) AS t(id, ModifiedOn)"), options);
        int rows = 0;
        // The maximum is checked only after every row has passed through next.
        while (cursor.next())
            rows++;
        assertEquals(3, rows);
        // The middle row holds the largest timestamp and wins even though it is not the last row
        // read; the value comes back as a DateTimeValue.
        assertEquals("2024-03-05 08:00", ((DateTimeValue) cursor.getMaxValue()).format("yyyy-MM-dd HH:mm", null));
    }

    @Test
    void comparesRowVersionsAsTextAndNumbersAsLongs() throws Exception {
        AlterOptions options = new AlterOptions();
        // One option serves all three cursors below; 'V' matches column v.
        options.modifiedDateColumn = "V";
        try (Connection c = sqlite(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE rv (v VARCHAR(10))");
            st.execute("INSERT INTO rv VALUES ('0x0A'), ('0x0C'), ('0x0B'), ('0x0F0')");
            MaxTrackingCursor versions = new MaxTrackingCursor(new DbQueryResultSet(st, st.executeQuery("SELECT v FROM rv"), 0, null), options);
            while (versions.next()) {
            }
            // Of the four values starting with 0x, the expected maximum is 0x0C.
            assertEquals("0x0C", versions.getMaxValue());
            st.execute("DELETE FROM rv");
            st.execute("INSERT INTO rv VALUES ('9'), ('10'), ('2')");
            MaxTrackingCursor numbers = new MaxTrackingCursor(new DbQueryResultSet(st, st.executeQuery("SELECT v FROM rv"), 0, null), options);
            while (numbers.next()) {
            }
            // Plain digits compare as longs: 10 beats 9 and 2, where text order would have picked
            // 9.
            assertEquals("10", numbers.getMaxValue());
        }

        MaxTrackingCursor dates = new MaxTrackingCursor(derbyRows("SELECT * FROM (VALUES DATE('2024-05-01'), DATE('2024-04-30')) AS t(v)"), options);
        while (dates.next()) {
        }
        // The dates compare as dates, and the later one is kept even though it is read first.
        assertEquals("2024-05-01", dates.getMaxValue().toString());
    }

    // --- result batches out of order ---

    static ColumnProperties row(String id) {
        // A one-field row keyed Id, which is all the buffer needs to order and write rows.
        ColumnProperties row = new ColumnProperties();
        row.set("Id", id);
        return row;
    }

    @Test
    void putsBatchesBackInOrderAndWritesTheirRowsToTheResultTable() throws Exception {
        Connection2 connection = new Connection2(Map.of());
        OrderedResultBuffer buffer = new OrderedResultBuffer(connection);
        buffer.addColumn(new ColumnInfo(0, null, null, "account", "Id", Types.VARCHAR, 0, 36, 36, 0, false, true, true,
                true, false, true, false, null, null, null));
        // Batches carry a sequence number. Batches 2 and 1 arrive before 0, so nothing can be
        // released yet and getResults stays empty.
        buffer.add(2, new Vector<>(List.of(row("r4"))));
        buffer.add(1, new Vector<>(List.of(row("r3"))));
        assertEquals(0, buffer.getResults().size());
        // Batch 0 fills the gap and releases batches 0, 1 and 2 in order: r1 and r2 first, then r3
        // and r4.
        buffer.add(0, new Vector<>(List.of(row("r1"), row("r2"))));
        assertEquals(List.of("r1", "r2", "r3", "r4"), buffer.getResults().stream().map(r -> r.get("Id")).toList());
        RowWriter written = connection.getResultTable().getWriter();
        // Each released row reaches the result table's writer as a one-value list, in release
        // order, under the column added to the buffer.
        assertEquals(List.of(List.of("r1"), List.of("r2"), List.of("r3"), List.of("r4")), written.rows);
        assertEquals("Id", connection.getResultTable().getColumns().get(0).getName());

        // A second buffer on the same connection clears the result table's columns and gives it a
        // new writer.
        new OrderedResultBuffer(connection);
        assertTrue(connection.getResultTable().getColumns().isEmpty());
        assertNotSame(written, connection.getResultTable().getWriter());
    }

    // --- type names and type lists ---

    @Test
    void mapsSqlTypeNamesToSimpleTypeNames() throws Exception {
        DataTypeMapping mapping = new DataTypeMapping();
        mapping.sqlType = "nvarchar";
        // Lowercase nvarchar and uppercase BIGINT both map, and clone carries sqlType over; XML
        // has no mapping, so getJavaType throws and names the value.
        assertEquals("string", mapping.getJavaType());
        mapping.sqlType = "BIGINT";
        assertEquals("long", ((DataTypeMapping) mapping.clone()).getJavaType());
        mapping.sqlType = "XML";
        Exception e = assertThrows(MetadataException.class, mapping::getJavaType);
        assertEquals("The value [XML] is not valid as a data type.", e.getMessage());
    }

    @Test
    void listsTheTypesOfASalesforceTarget() throws Exception {
        assertTrue(SalesforceDataTypes.accepts("cdata.jdbc.salesforce.SalesforceDriver"));
        assertFalse(SalesforceDataTypes.accepts("org.sqlite.JDBC"));
        // Empty text is not accepted as a driver class name.
        assertFalse(SalesforceDataTypes.accepts(""));
        SalesforceDataTypes types = new SalesforceDataTypes(new ConnectionSettings(Map.of()));
        // loadTypes reads through the connection field, which is set directly here to the shared
        // Derby connection.
        types.connection = derby;
        Vector<?> list = types.loadTypes();
        assertEquals(12, list.size());
        // The list order is fixed: TIMESTAMP is the twelfth and last entry.
        TypeInfoEntry timestamp = (TypeInfoEntry) list.get(11);
        assertEquals("TIMESTAMP", timestamp.typeName);
        assertEquals(Types.TIMESTAMP, timestamp.baseType);
    }

    // --- JDBC values ---

    @Test
    void readsACharArrayAsAClob() throws Exception {
        CharArrayClob clob = new CharArrayClob("hello".toCharArray());
        assertEquals(5, clob.length());
        // Positions are 1-based as in java.sql.Clob, so position 2 with length 3 gives "ell".
        assertEquals("ell", clob.getSubString(2, 3));
        char[] read = new char[3];
        // The stream starts at position 3 and reads three chars, the last three of the five.
        assertEquals(3, clob.getCharacterStream(3, 3).read(read));
        assertEquals("llo", new String(read));
        assertEquals("hello", new String(clob.getAsciiStream().readAllBytes(), StandardCharsets.US_ASCII));
        // Position 5 plus length 2 would run past the fifth character.
        assertEquals("Length out of range: The 'length' must be less than 5.",
                assertThrows(SQLException.class, () -> clob.getSubString(5, 2)).getMessage());
        // Position 0 comes before the first character, so it is out of range.
        assertEquals("Index out of range: The 'pos' must be between 1 and 5.",
                assertThrows(SQLException.class, () -> clob.getSubString(0, 1)).getMessage());
        // The clob is read-only through setString.
        assertEquals("setString() is not supported.",
                assertThrows(SQLException.class, () -> clob.setString(1, "x")).getMessage());
    }

    @Test
    void showsRowIdBytesAsHex() {
        ByteRowId id = new ByteRowId(new byte[] { 0x01, (byte) 0xAB });
        // Each byte gives two lowercase hex digits, and the leading zero of 0x01 is kept.
        assertEquals("01ab", id.toString());
        assertArrayEquals(new byte[] { 0x01, (byte) 0xAB }, id.getBytes());
    }

    @Test
    void writesAndReadsLongsOfAnyByteCount() {
        ByteAccessor accessor = new MemoryAccessor();
        byte[] buffer = new byte[8];
        // putLong writes the low count bytes big-endian from the offset: 0x0102A3 in 3 bytes at
        // offset 2 fills bytes 2 to 4 with 01 02 A3 and leaves the rest zero.
        accessor.putLong(0x0102A3L, buffer, 2, 3);
        assertArrayEquals(new byte[] { 0, 0, 0x01, 0x02, (byte) 0xA3, 0, 0, 0 }, buffer);
        assertEquals(0x0102A3L, accessor.getLong(buffer, 2, 3));
        // With a count of one, only the low byte 0x34 of 0x1234 is stored, so that is all that
        // reads back.
        accessor.putLong(0x1234L, buffer, 0, 1);
        assertEquals(0x34L, accessor.getLong(buffer, 0, 1));
    }

    @Test
    void knowsTheReservedEntityNames() {
        assertTrue(EntityNameFilter.getInstance().isReservedName("CDM_Worker"));
        assertFalse(EntityNameFilter.getInstance().isReservedName("account"));
    }

    // --- the MySQL result writer ---

    /** The packets a client reads from the socket: each payload with its sequence number first. */
    static List<byte[]> readPackets(InputStream in, int count) throws Exception {
        DataInputStream data = new DataInputStream(in);
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A MySQL packet header is a 3-byte little-endian payload length followed by a
            // sequence byte. Reading length + 1 bytes keeps that sequence byte as byte 0 of each
            // result, so the payload starts at index 1. For example, header 02 00 00 01 gives {1,
            // p0, p1}.
            int length = data.readUnsignedByte() | data.readUnsignedByte() << 8 | data.readUnsignedByte() << 16;
            byte[] packet = new byte[length + 1];
            data.readFully(packet);
            packets.add(packet);
        }
        return packets;
    }

    /** The length-coded strings of a row packet (one-byte lengths), null for NULL. */
    static List<String> rowValues(byte[] packet) {
        return strings(packet, Integer.MAX_VALUE);
    }

    /** The first length-coded strings of a packet. */
    static List<String> strings(byte[] packet, int count) {
        List<String> values = new ArrayList<>();
        // Starts at index 1 to skip the sequence byte kept by readPackets. Each value is a
        // one-byte length followed by that many UTF-8 bytes; 0xfb marks NULL and has no bytes
        // after it, so the index moves on by the length byte alone.
        for (int i = 1; i < packet.length && values.size() < count;) {
            int n = packet[i++] & 0xff;
            values.add(n == 0xfb ? null : new String(packet, i, n, StandardCharsets.UTF_8));
            i += n == 0xfb ? 0 : n;
        }
        return values;
    }

    static ColumnInfo columnInfo(String name, int type) {
        // A column of table items in database db with length 10, which the packet test expects in
        // the column definition.
        return new ColumnInfo(0, null, "db", "items", name, type, 0, 10, 10, 0, false, true, true, true, false, false,
                false, null, null, null);
    }

    /**
     * Lets exchange run writer code that throws checked exceptions.
     */
    interface Writer {
        void write(ServerSession session) throws Exception;
    }

    static List<byte[]> exchange(Map<String, String> options, int packets, Writer writer) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port. The client connects before accept, which the
        // backlog of 1 allows.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
                Socket client = new Socket(loopback, listener.getLocalPort());
                Socket accepted = listener.accept()) {
            // The writer sends through the accepted end and finishes before any reading starts, so
            // its whole output has to fit in the socket buffers. readPackets then reads exactly
            // the given number of packets from the client end and blocks if fewer arrive.
            writer.write(new ServerSession(new RemotingServer(new ServerOptions(options)), "s1", accepted, StandardCharsets.UTF_8));
            return readPackets(client.getInputStream(), packets);
        }
    }

    static void send(OutputStream out, int sequence, byte[] payload) throws Exception {
        // Writes the same 4-byte header that readPackets expects: the payload length little-endian
        // in 3 bytes, then the sequence number.
        out.write(new byte[] { (byte) payload.length, (byte) (payload.length >> 8), (byte) (payload.length >> 16), (byte) sequence });
        out.write(payload);
    }

    /** The opening of a MySQL server that the rest of the remoting server would make: greeting, login accepted, OK. */
    static void greet(InputStream in, OutputStream out) throws Exception {
        java.io.ByteArrayOutputStream hello = new java.io.ByteArrayOutputStream();
        // Protocol version 10, the server version string, then connection id 1, the first 8
        // scramble bytes and a zero filler.
        hello.write(10);
        hello.write("5.7.99-AltaVia\0".getBytes(StandardCharsets.US_ASCII));
        hello.write(new byte[] { 1, 0, 0, 0, 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 0 });
        int capabilities = 0x1 | 0x200 | 0x2000 | 0x8000 | 0x80000; // long password, 4.1, transactions, secure connection, plugin auth
        // Low capability bytes, charset 33 (utf8), status 2 (autocommit), high capability bytes,
        // then a scramble length of 21, which is 8 + 12 bytes plus the terminating zero.
        hello.write(new byte[] { (byte) capabilities, (byte) (capabilities >> 8), 33, 2, 0, (byte) (capabilities >> 16), 0, 21 });
        // Ten reserved zero bytes come before the rest of the scramble and the auth plugin name.
        hello.write(new byte[10]);
        hello.write("ijklmnopqrst\0mysql_native_password\0".getBytes(StandardCharsets.US_ASCII));
        send(out, 0, hello.toByteArray());
        // The client's login reply, sequence 1, is read and ignored.
        readPackets(in, 1);
        // An OK packet with sequence 2: header 0, zero affected rows, zero insert id, status 2 and
        // no warnings.
        send(out, 2, new byte[] { 0, 0, 0, 2, 0, 0, 0 });
    }

    @Test
    void streamsACursorToAMySqlClient() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = new ServerSocket(0, 1, loopback); Connection c = sqlite(); Statement st = c.createStatement()) {
            ExecutorService pool = Executors.newSingleThreadExecutor();
            // The MariaDB client runs on its own thread because connecting blocks until this
            // thread answers with the greeting.
            Future<List<String>> client = pool.submit(() -> {
                try (Connection mysql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + listener.getLocalPort()
                        + "/?user=u&password=&connectTimeout=5000&socketTimeout=5000");
                        ResultSet rs = mysql.createStatement().executeQuery("SELECT * FROM items")) {
                    List<String> rows = new ArrayList<>();
                    rows.add(rs.getMetaData().getColumnLabel(1) + ":" + rs.getMetaData().getColumnType(1) + ","
                            + rs.getMetaData().getColumnLabel(2) + ":" + rs.getMetaData().getColumnType(2));
                    while (rs.next())
                        rows.add(rs.getInt(1) + "," + rs.getString(2));
                    return rows;
                }
            });
            try (Socket socket = listener.accept()) {
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                greet(in, socket.getOutputStream());
                byte[] command;
                // After login the driver may send setup queries; each one is answered with an OK
                // at sequence 1 until the query ending in FROM items arrives.
                while (!new String(command = readPackets(in, 1).get(0), StandardCharsets.UTF_8).endsWith("FROM items"))
                    send(socket.getOutputStream(), 1, new byte[] { 0, 0, 0, 2, 0, 0, 0 });
                // Byte 1 follows the kept sequence byte, and 3 is the COM_QUERY command.
                assertEquals(3, command[1], "COM_QUERY");
                st.execute("CREATE TABLE items (Id INTEGER, Name VARCHAR(10))");
                st.execute("INSERT INTO items VALUES (1, 'a'), (2, NULL), (3, 'Zoë')");
                // Name AS Label checks that the client sees the column label.
                DbQueryResultSet rs = new DbQueryResultSet(st, st.executeQuery("SELECT Id, Name AS Label FROM items"), 0, null);
                BatchWriter writer = new BatchWriter(null, new ServerSession(new RemotingServer(new ServerOptions(Map.of())), "s1", socket,
                        StandardCharsets.UTF_8), new RowBatch(rs), true);
                writer.execute();
                // The client reports 4 and 12, Types.INTEGER and Types.VARCHAR; the NULL name
                // reads as null, and Zoë comes through UTF-8 intact.
                assertEquals(List.of("Id:4,Label:12", "1,a", "2,null", "3,Zoë"), client.get(10, TimeUnit.SECONDS));
                assertEquals(3, writer.getRowsWritten());
                // Writing the whole result closes the wrapped result set.
                assertFalse(rs.isOpen());
            } finally {
                pool.shutdownNow();
            }
        }
    }

    @Test
    void writesEachPacketWithItsSequenceNumberAsTheProtocolSays() throws Exception {
        RowBatch batch = new RowBatch(new ColumnInfo[] { columnInfo("Id", Types.INTEGER), columnInfo("Name", Types.VARCHAR) },
                List.of(new Object[] { 1, "a" }, new Object[] { 2, null }));
        long[] written = new long[1];
        // Two rows over two columns make 7 packets: the column count, two definitions, an EOF, two
        // rows and a final EOF. Their sequence numbers run from 1 to 7.
        List<byte[]> packets = exchange(Map.of(), 7, session -> {
            BatchWriter writer = new BatchWriter(null, session, batch, false);
            writer.execute();
            written[0] = writer.getRowsWritten();
        });
        assertEquals(2, written[0]);
        for (int i = 0; i < 7; i++)
            assertEquals(i + 1, packets.get(i)[0], "sequence number");
        // Sequence 1, then a column count of 2.
        assertArrayEquals(new byte[] { 1, 2 }, packets.get(0));
        // def, db, items, items, Id, Id, 0x0c, utf8 (33), length 10, LONG, flags 0, decimals 0, filler
        assertArrayEquals(new byte[] { 2, 3, 'd', 'e', 'f', 2, 'd', 'b', 5, 'i', 't', 'e', 'm', 's', 5, 'i', 't', 'e', 'm', 's',
                2, 'I', 'd', 2, 'I', 'd', 0x0c, 33, 0, 10, 0, 0, 0, 3, 0, 0, 0, 0, 0 }, packets.get(1));
        assertEquals("Name", strings(packets.get(2), 6).get(4));
        // Name is two bytes longer than Id and appears twice in its definition, so the type byte
        // moves from index 33 to 37.
        assertEquals(253, packets.get(2)[37] & 0xff, "VAR_STRING");
        // The EOF after the definitions: 0xfe, two zero warning bytes, then status 8.
        assertArrayEquals(new byte[] { 4, (byte) 0xfe, 0, 0, 8, 0 }, packets.get(3));
        assertEquals(Arrays.asList("1", "a"), rowValues(packets.get(4)));
        assertEquals(Arrays.asList("2", null), rowValues(packets.get(5)));
        // more results follow: SERVER_MORE_RESULTS_EXISTS
        assertArrayEquals(new byte[] { 7, (byte) 0xfe, 0, 0, 8, 0 }, packets.get(6));
    }

    @Test
    void typesBinaryColumnsAsAMySqlServerDoes() throws Exception {
        RowBatch batch = new RowBatch(new ColumnInfo[] { columnInfo("Bin", Types.BINARY), columnInfo("Var", Types.VARBINARY) }, List.<Object[]>of());
        // With no rows, only the column count and the two definitions are read.
        List<byte[]> packets = exchange(Map.of(), 3, session -> new BatchWriter(null, session, batch, true).execute());
        // Bin and Var are one letter longer than Id and each appears twice, so the type byte sits
        // at 33 + 2 = 35; BINARY gives STRING (254) and VARBINARY VAR_STRING (253).
        assertEquals(254, packets.get(1)[35] & 0xff, "STRING");
        assertEquals(253, packets.get(2)[35] & 0xff, "VAR_STRING");
    }

    @Test
    void countsOnlyTheStreamedRowsThatWereSent() throws Exception {
        ColumnProperties small = RowFactory.newRow(), tooLong = RowFactory.newRow();
        small.set("Name", "a");
        // 0x1000000 bytes is one more than the largest length a 3-byte packet header can hold.
        tooLong.set("Name", "x".repeat(0x1000000)); // longer than a packet can be
        RowBatch batch = new RowBatch(new ListResultSet(null, List.of(small, tooLong), new ColumnInfo[] { columnInfo("Name", Types.VARCHAR) }));
        long[] written = new long[1];
        List<byte[]> packets = exchange(Map.of(), 6, session -> {
            BatchWriter writer = new BatchWriter(null, session, batch, true);
            writer.execute();
            written[0] = writer.getRowsWritten();
        });
        // Index 3, after the count, the definition and the EOF, is the first row.
        assertEquals(List.of("a"), rowValues(packets.get(3)));
        // An ERR packet takes the place of the oversized row.
        assertEquals(0xff, packets.get(4)[1] & 0xff, "ERR");
        // Only the row that was actually sent is counted.
        assertEquals(1, written[0]);
    }

    @Test
    void sendsAnErrorPacketWhenTheResultCannotBeWritten() throws Exception {
        RowBatch batch = new RowBatch(new ColumnInfo[] { columnInfo("Id", Types.INTEGER) }, List.<Object[]>of());
        List<String> heard = new ArrayList<>();
        // 'big' is not an integer, so the write fails. The listener gets the code, the session id
        // and the message, and only the first line of the message is kept.
        List<byte[]> packets = exchange(Map.of("WriteBufferSize", "big"), 4, session -> new BatchWriter(
                (code, sessionId, message) -> heard.add(sessionId + ": " + message.lines().findFirst().orElse("")),
                session, batch, true).execute());
        byte[] error = packets.get(3);
        // The error comes fourth, after the column count, the definition and the EOF, so its
        // sequence number is 4.
        assertEquals(4, error[0]);
        assertEquals(0xff, error[1] & 0xff);
        // The error code is two little-endian bytes: 0x51 + 0x04 × 256 = 1105.
        assertEquals(1105, (error[2] & 0xff) | (error[3] & 0xff) << 8);
        // After the code come '#', the SQL state HY000 and the message text.
        assertEquals("#HY000The value 'big' is not a valid integer.", new String(error, 4, error.length - 4, StandardCharsets.UTF_8));
        assertEquals(1, heard.size());
        // The session id s1 given in exchange reaches the listener.
        assertTrue(heard.get(0).startsWith("s1: "), heard.get(0));
    }
}
