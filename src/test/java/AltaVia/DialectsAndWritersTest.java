/*
 * Checks how each driver dialect turns a hand-built select tree into SQL text, quotes identifiers,
 * builds MERGE statements and converts values, then runs the table writers against SQLite, Derby
 * and PostgreSQL databases and reads the rows back. Static helpers build select trees, argument
 * lists, literals and row sources, and the sqlite helper opens a database file in the per-test
 * directory and runs set-up statements on it. PostgreSQL connection values come through setting,
 * which takes two names and a default. The last tests exercise ReplicateGuard, a lock keyed by a
 * string whose acquire takes a wait and throws ReplicationBusyException while the key stays held.
 */
package AltaVia;

import static AltaVia.JdbcProvidersTest.props;
import static AltaVia.JdbcProvidersTest.rows;
import static AltaVia.JdbcProvidersTest.run;
import static AltaVia.JdbcProvidersTest.setting;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The drivers' dialects (SQL Server's and ODBC's as SQL text, PostgreSQL's run on the server .ci/run starts), the
 * Vertica primary key clause, and the table writers (bulk insert, temp-table insert, delete and soft delete, the
 * two backups) on SQLite and Derby files, and the replication lock.
 */
class DialectsAndWritersTest {
    /**
     * JUnit gives each test a fresh directory, so every SQLite and Derby database starts empty.
     */
    @TempDir
    Path dir;

    /**
     * Copies the expressions in order into a new list used as function arguments.
     */
    static ExpressionList<MappedExpression> args(MappedExpression... items) {
        ExpressionList<MappedExpression> list = new ExpressionList<MappedExpression>();
        list.addAll(List.of(items));
        return list;
    }

    static ColumnReference col(String name) {
        // A column reference with no table qualifier.
        return new ColumnReference(null, name);
    }

    static ExpressionSource num(int n) {
        // A NUMBER literal holding the integer's decimal text.
        return new ExpressionSource(LiteralType.NUMBER, String.valueOf(n));
    }

    /** SELECT columns FROM table ORDER BY the first column, with a LIMIT and OFFSET when they are not 0. */
    static SelectNode select(String table, int limit, int offset, String... columns) {
        SelectNode select = new SelectNode(null);
        select.setTable(TableName.builder(null, null, table).build());
        for (String c : columns) {
            select.getColumns().add(col(c));
        }
        // Orders ascending on the first column; tests that want no ORDER BY clear getRecords after
        // the call.
        select.getRecords().add(new ValueDescriptor(col(columns[0]), Options.Asc, false, false));
        // A value of 0 leaves limit or offset null, so select(t, 0, 0, ...) does no paging.
        select.limit = limit > 0 ? num(limit) : null;
        select.offset = offset > 0 ? num(offset) : null;
        return select;
    }

    /** A table of rows (id, name) to write, with the destination's columns. */
    static TableSpec source(ColumnInfo[] columns, String... idNames) {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        for (String idName : idNames) {
            ColumnProperties row = RowFactory.newRow();
            // Each entry is id or id:name; the name, when present after the colon, goes in the
            // second column, so "3" leaves it unset and it reads back as null.
            row.set(columns[0].getName(), idName.split(":")[0]);
            if (idName.split(":").length > 1) {
                row.set(columns[1].getName(), idName.split(":")[1]);
            }
            rows.add(row);
        }
        // The rows carry the destination's own column list, so the writers see the same columns
        // they write to.
        return new ListResultSet(null, rows, columns);
    }

    SqliteProvider sqlite(String... sql) throws Exception {
        // The file lies in the per-test directory; the given statements run right after opening to
        // create and fill the tables.
        SqliteProvider sqlite = new SqliteProvider(props("connectionstring", "jdbc:sqlite:" + dir.resolve("w.db")));
        sqlite.open();
        run(sqlite, sql);
        return sqlite;
    }

    static TableName table(String name) {
        return TableName.builder(null, null, name).build();
    }

    /**
     * Indexes of both columns, passed in the argument slot where the delete test passes { 0, -1,
     * -1 }.
     */
    static final Integer[] BOTH = { 0, 1 };

    // ---------------------------------------------------------------- dialects

    @Test
    void sqlServerQuotesMergesAndPagesWithRowNumber() throws Exception {
        // forClassName picks a dialect from a JDBC driver class name.
        DriverProvider sqlServer = DriverProvider.forClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        // A closing bracket inside a name is doubled.
        assertEquals("[a]]b]", sqlServer.quoteIdentifier("a]b"));
        // The int array gives the key positions in the column list, so { 0 } joins on id and
        // updates name, while the insert covers every column.
        assertEquals("MERGE T AS A USING S AS B ON (A.[id]=B.[id]) WHEN MATCHED THEN UPDATE SET A.[name]=B.[name]"
                + " WHEN NOT MATCHED THEN INSERT ([id],[name]) VALUES (B.[id],B.[name]);",
                sqlServer.buildMergeStatement("T", "S", List.of("id", "name"), new int[] { 0 }));
        // LIMIT 10 OFFSET 20 becomes row numbers 21 to 30: the lower bound is offset + 1 = 21 and
        // the exclusive upper bound is offset + limit + 1 = 31.
        assertEquals("SELECT * FROM (SELECT ROW_NUMBER() OVER (ORDER BY [a] ASC ) AS RowNum, [a], [b] FROM [My T])"
                + " AS RowConstrainedResult WHERE RowNum >= 21 AND RowNum < 31 ORDER BY RowNum",
                sqlServer.generate(new QueryText(select("My T", 10, 20, "a", "b"))));
    }

    @Test
    void sqlServerRewritesCharIndexAndBooleansAndRefusesUnorderedPaging() throws Exception {
        DriverProvider sqlServer = new SqlServerDialect();
        SelectNode select = select("T", 0, 0, "a");
        // Clearing the records removes the ORDER BY.
        select.getRecords().clear();
        select.getColumns().add(new ExpressionFunction("CHARINDEX", args(col("a"), new ExpressionSource(LiteralType.STRING, "x"))));
        select.setWhere(new Comparison(col("flag"), ComparisonOperator.EQUAL, new ExpressionSource(LiteralType.BOOLEAN, "true")));
        // CHARINDEX comes out with its two arguments swapped, string first, and the boolean
        // literal true becomes 1.
        assertEquals("SELECT [a], CHARINDEX('x', [a]) FROM [T] WHERE [flag] = 1", sqlServer.generate(new QueryText(select)));

        SelectNode unordered = select("T", 10, 20, "a");
        unordered.getRecords().clear();
        // Row-number paging needs an order, so generate throws once the records are cleared.
        MetadataException e = assertThrows(MetadataException.class, () -> sqlServer.generate(new QueryText(unordered)));
        assertTrue(e.getMessage().contains("ORDER BY"));
    }

    @Test
    void datesOutOfRangeAreRefusedOrNullWhenLenient() throws Exception {
        Timestamp old = Timestamp.valueOf("1700-01-01 00:00:00");
        DriverProvider sqlServer = new SqlServerDialect();
        // A timestamp in 1700 is out of this dialect's range and throws, while one in 2000 comes
        // back as the same object.
        assertThrows(DataException.class, () -> sqlServer.convertValue(old, Types.TIMESTAMP));
        // A boolean converts to the integer 1.
        assertEquals(1, sqlServer.convertValue(true, Types.BOOLEAN));
        Timestamp ok = Timestamp.valueOf("2000-01-01 00:00:00");
        assertSame(ok, sqlServer.convertValue(ok, Types.TIMESTAMP));

        DriverProvider odbc = DriverProvider.forClassName("sun.jdbc.odbc.JdbcOdbcDriver");
        assertThrows(DataException.class, () -> odbc.convertValue(Timestamp.valueOf("1600-01-01 00:00:00"), Types.TIMESTAMP));
        // Lenient conversion turns the out-of-range date into null instead of an exception.
        odbc.setLenientConversion(true);
        assertNull(odbc.convertValue(Timestamp.valueOf("1600-01-01 00:00:00"), Types.TIMESTAMP));
    }

    @Test
    void odbcWritesTopAndTheOtherDriversQuoteTheirWay() throws Exception {
        DriverProvider odbc = DriverProvider.forClassName("sun.jdbc.odbc.JdbcOdbcDriver");
        // A limit without an offset is written as TOP.
        assertEquals("SELECT TOP 5 [a] FROM [T] ORDER BY [a]", odbc.generate(new QueryText(select("T", 5, 0, "a"))));
        // A quote character inside a name is doubled, with backticks for one driver and double
        // quotes for the other, whose dialect is a QuotedIdentifierDialect.
        assertEquals("`a``b`", DriverProvider.forClassName("cdata.jdbc.databricks.DatabricksDriver").quoteIdentifier("a`b"));
        assertEquals("\"a\"\"b\"", DriverProvider.forClassName("org.h2.Driver").quoteIdentifier("a\"b"));
        assertTrue(DriverProvider.forClassName("org.h2.Driver") instanceof QuotedIdentifierDialect);
    }

    @Test
    void sqlServerWritesALimitAsTopAndAnOffsetInRows() throws Exception {
        DriverProvider sqlServer = new SqlServerDialect();
        assertEquals("SELECT TOP 5 [a] FROM [T] ORDER BY [a]", sqlServer.generate(new QueryText(select("T", 5, 0, "a"))));
        // With only an offset, this dialect appends OFFSET n ROWS after the ORDER BY and adds no
        // FETCH.
        assertEquals("SELECT [a] FROM [T] ORDER BY [a] OFFSET 5 ROWS", sqlServer.generate(new QueryText(select("T", 0, 5, "a"))));
    }

    static GenericJdbcProvider postgreSql() throws Exception {
        // Host, port, database, user and password each come from setting, whose last argument is
        // the default.
        String url = "jdbc:postgresql://" + setting("pg.host", "PGHOST", "127.0.0.1") + ":" + setting("pg.port", "PGPORT", "5432") + "/"
                + setting("pg.database", "PGDATABASE", "altavia_test");
        GenericJdbcProvider pg = new GenericJdbcProvider(props("connectionstring", url, "user", setting("pg.user", "PGUSER", "altavia"),
                "password", setting("pg.password", "PGPASSWORD", "altavia")));
        pg.open();
        return pg;
    }

    @Test
    void postgreSqlMergeAndPagedSelectRunOnPostgreSql() throws Exception {
        GenericJdbcProvider pg = postgreSql();
        // Both tables are dropped first so that leftovers from an earlier run cannot break CREATE.
        run(pg, "DROP TABLE IF EXISTS p_t", "DROP TABLE IF EXISTS p_s", "CREATE TABLE p_t (id INT PRIMARY KEY, name VARCHAR(20))",
                "CREATE TABLE p_s (id INT PRIMARY KEY, name VARCHAR(20))", "INSERT INTO p_t VALUES (1, 'a'), (2, 'b')", "INSERT INTO p_s VALUES (2, 'B'), (3, 'c')");
        DriverProvider dialect = DriverProvider.forClassName("cdata.jdbc.postgresql.PostgreSQLDriver");
        assertTrue(dialect instanceof PostgreSqlDriverInfo);
        // Merging on id updates row 2 to B, inserts row 3 and leaves row 1 alone.
        run(pg, dialect.buildMergeStatement("p_t", "p_s", List.of("id", "name"), new int[] { 0 }));
        // The aliases are quoted so that PostgreSQL keeps them in upper case.
        assertEquals(List.of("1:a", "2:B", "3:c"), rows(pg, "SELECT id AS \"ID\", name AS \"NAME\" FROM p_t ORDER BY id"));

        String paged = dialect.generate(new QueryText(select("p_t", 2, 1, "id", "name")));
        assertEquals("SELECT \"id\", \"name\" FROM \"p_t\" ORDER BY \"id\" LIMIT 2 OFFSET 1", paged);
        // LIMIT 2 OFFSET 1 over ids 1, 2, 3 skips 1 and keeps 2 and 3; this is checked by running
        // the generated text as a subquery.
        assertEquals(List.of("2:B", "3:c"), rows(pg, "SELECT id AS \"ID\", name AS \"NAME\" FROM (" + paged + ") p"));
        run(pg, "DROP TABLE p_t", "DROP TABLE p_s");
        pg.close();
    }

    @Test
    void verticaPrimaryKeyIsTheAutoIncrementColumnsElseTheKeys() throws Exception {
        DataTypeMapping id = new DataTypeMapping(), name = new DataTypeMapping();
        id.columnName = "id";
        name.columnName = "na\"me";
        ItemList<DataTypeMapping> columns = new ItemList<DataTypeMapping>();
        columns.addAll(List.of(id, name));
        PrimaryKeyDialect vertica = new PrimaryKeyDialect();
        // With no key column and no auto-increment column the clause is empty.
        assertEquals("", vertica.primaryKeyClause(columns));
        name.primaryKey = true;
        // A key column is named inside PRIMARY KEY with its quote doubled.
        assertEquals("PRIMARY KEY(\"na\"\"me\")", vertica.primaryKeyClause(columns));
        id.autoIncrement = true;
        // Once a column is auto-increment it alone forms the key, ENABLED is added, and the
        // flagged key column is left out.
        assertEquals("PRIMARY KEY(\"id\") ENABLED", vertica.primaryKeyClause(columns));
        // With these arguments escapeString returns the text unchanged.
        assertEquals("a\"b", vertica.escapeString("a\"b", "", "\""));
    }

    // ---------------------------------------------------------------- writers

    @Test
    void bulkInsertWritesEveryRowInBatches() throws Exception {
        SqliteProvider sqlite = sqlite("CREATE TABLE t (id INT, name TEXT)");
        ColumnInfo[] columns = sqlite.getColumns(null, null, "t", null);
        AlterOptions options = new AlterOptions();
        // batchSize 2 splits the three rows into a batch of two and a batch of one.
        options.batchSize = 2;
        ResultInfo result = new BulkInsertStatement(sqlite, null, 0).execute(source(columns, "1:a", "2:b", "3"), table("t"), columns, BOTH, options);
        assertEquals(3, result.rowCount);
        // Row "3" had no name, so it reads back as null.
        assertEquals(List.of("1:a", "2:b", "3:null"), rows(sqlite, "SELECT id AS ID, name AS NAME FROM t ORDER BY id"));
        sqlite.close();
    }

    @Test
    void tempTableInsertCopiesIntoTheTableOrBecomesIt() throws Exception {
        SqliteProvider sqlite = sqlite("CREATE TABLE t (id INT, name TEXT)", "INSERT INTO t VALUES (1, 'a')");
        ColumnInfo[] columns = sqlite.getColumns(null, null, "t", null);
        // The rows pass through a temporary table into t, so the existing row 1 stays and the
        // count covers only the two new rows.
        ResultInfo result = new TempTableBulkInserter(sqlite, null, 0).execute(source(columns, "2:b", "3:c"), table("t"), columns, BOTH, new AlterOptions());
        assertEquals(2, result.rowCount);
        assertEquals(List.of("1:a", "2:b", "3:c"), rows(sqlite, "SELECT id AS ID, name AS NAME FROM t ORDER BY id"));
        // The temporary table is gone after the copy.
        assertFalse(SqlTableUtil.tableExists(sqlite, table("t_cdata_d_temp")));

        // option 1 with flag 1: the temp table is made from the columns and renamed to the table, which it replaces
        AlterOptions replace = new AlterOptions();
        replace.optionBits |= 1;
        // Table u does not exist yet, so the renamed temporary table becomes it.
        new TempTableBulkInserter(sqlite, null, 0).execute(source(columns, "7:x"), table("u"), columns, BOTH, replace);
        assertEquals(List.of("7:x"), rows(sqlite, "SELECT id AS ID, name AS NAME FROM u"));
        // For t, which exists, the replacement keeps only the new row.
        new TempTableBulkInserter(sqlite, null, 0).execute(source(columns, "8:y"), table("t"), columns, BOTH, replace);
        assertEquals(List.of("8:y"), rows(sqlite, "SELECT id AS ID, name AS NAME FROM t"));
        sqlite.close();
    }

    @Test
    void tempTableMadeOnPostgreSqlKeepsLongText() throws Exception {
        GenericJdbcProvider pg = postgreSql();
        run(pg, "DROP TABLE IF EXISTS p_v", "DROP TABLE IF EXISTS p_w", "CREATE TABLE p_v (id INT, name VARCHAR(200))");
        ColumnInfo[] columns = pg.getColumns(null, "public", "p_v", null);
        AlterOptions replace = new AlterOptions();
        replace.optionBits |= 1;
        // A 100-character name within the VARCHAR(200) column must survive in the table made from
        // the column metadata.
        new TempTableBulkInserter(pg, null, 0).execute(source(columns, "1:" + "x".repeat(100)), table("p_w"), columns, BOTH, replace);
        assertEquals(List.of("1:" + "x".repeat(100)), rows(pg, "SELECT id AS \"ID\", name AS \"NAME\" FROM p_w"));
        run(pg, "DROP TABLE p_v", "DROP TABLE p_w");
        pg.close();
    }

    @Test
    void tempTableIsRenamedOnDerby() throws Exception {
        JdbcProvidersTest.quietDerby();
        // create=true makes Derby create the database inside the per-test directory.
        DerbyDriver derby = new DerbyDriver(props("connectionstring", "jdbc:derby:" + dir.resolve("d") + ";create=true"));
        run(derby, "CREATE TABLE T (ID INT, NAME VARCHAR(20))");
        // Derby stores unquoted names in upper case, so the schema and table are looked up as APP
        // and T.
        ColumnInfo[] columns = derby.getColumns(null, "APP", "T", null);
        AlterOptions replace = new AlterOptions();
        replace.optionBits |= 1;
        new TempTableBulkInserter(derby, null, 0).execute(source(columns, "5:e"), TableName.builder(null, "APP", "T2").build(), columns, BOTH, replace);
        assertEquals(List.of("5:e"), rows(derby, "SELECT * FROM APP.T2"));
        derby.close();
    }

    @Test
    void rowsAreDeletedOrMarkedDeletedByKey() throws Exception {
        SqliteProvider sqlite = sqlite("CREATE TABLE t (id INT, name TEXT, _cdatasync_deleted BOOLEAN)",
                "INSERT INTO t VALUES (1, 'a', 0), (2, 'b', 0), (3, 'c', 0)");
        ColumnInfo[] columns = sqlite.getColumns(null, null, "t", null);
        // Only column 0, id, is marked for matching rows.
        Integer[] key = { 0, -1, -1 };
        AlterOptions soft = new AlterOptions();
        // With SoftDelete in the flags, matching rows have the deleted column set to 1 instead of
        // being removed.
        soft.flags = "Insert,SoftDelete";
        ResultInfo marked = new SoftDeleteQuery(sqlite, null, 0).execute(source(columns, "1"), table("t"), columns, key, soft);
        assertEquals(1, marked.rowCount);
        assertEquals(List.of("1:a"), rows(sqlite, "SELECT id AS ID, name AS NAME FROM t WHERE _cdatasync_deleted = 1"));

        // Default options delete the row; id 9 matches nothing, so the count is 1.
        ResultInfo deleted = new SoftDeleteQuery(sqlite, null, 0).execute(source(columns, "2", "9"), table("t"), columns, key, new AlterOptions());
        assertEquals(1, deleted.rowCount);
        assertEquals(List.of("1:a", "3:c"), rows(sqlite, "SELECT id AS ID, name AS NAME FROM t ORDER BY id"));
        sqlite.close();
    }

    @Test
    void backupsPutTheTableBackAfterAFailedLoad() throws Exception {
        SqliteProvider sqlite = sqlite("CREATE TABLE t (id INT, name TEXT)", "INSERT INTO t VALUES (1, 'a'), (2, 'b')");
        // The auto-commit setting is saved so each backup can be checked for leaving it as it was.
        boolean autoCommit = sqlite.getAutoCommit();
        // Both strategies run the same cycle on the same table in turn, and each starts from the
        // state the previous one restored.
        for (BackupStrategy backup : new BackupStrategy[] { new TableBackup(sqlite, false, null), new TableBackup2(sqlite, false, null) }) {
            backup.restoreTable(table("t")); // nothing backed up: nothing to restore
            backup.backupTable(table("t"), new AlterOptions());
            // The table is recreated in case the backup took it away, then emptied and given a
            // different row, standing for a failed load.
            run(sqlite, "CREATE TABLE IF NOT EXISTS t (id INT, name TEXT)", "DELETE FROM t", "INSERT INTO t VALUES (9, 'z')");
            backup.restoreTable(table("t"));
            assertEquals(List.of("1:a", "2:b"), rows(sqlite, "SELECT id AS ID, name AS NAME FROM t ORDER BY id"));
            // Restoring also removes the backup table.
            assertFalse(SqlTableUtil.tableExists(sqlite, table("t_cdata_backup")));
            assertEquals(autoCommit, sqlite.getAutoCommit());
        }
        sqlite.close();
    }

    // ---------------------------------------------------------------- replication lock

    @Test
    void replicationLockRefusesASecondHolderUntilReleased() throws Exception {
        // The two guards share a key and compete for it; a guard on another key does not.
        ReplicateGuard first = new ReplicateGuard("k18"), second = new ReplicateGuard("k18");
        first.acquire(100);
        // While first holds k18, second fails whether it waits 200 or not at all.
        assertThrows(ReplicationBusyException.class, () -> second.acquire(200));
        assertThrows(ReplicationBusyException.class, () -> second.acquire(0));
        // A different key is taken at once.
        new ReplicateGuard("other18").acquire(0);

        // This task blocks on k18 until first releases it.
        CompletableFuture<Void> waiting = CompletableFuture.runAsync(() -> {
            try {
                second.acquire(5000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The pause lets the task start waiting before the release.
        Thread.sleep(100);
        first.release();
        // get rethrows any failure of acquire inside the task.
        waiting.get(5, TimeUnit.SECONDS);
        // second now holds the key, so first cannot take it back.
        assertThrows(ReplicationBusyException.class, () -> first.acquire(50));
        second.release();
        first.acquire(0);
        first.release();
    }

    @Test
    void releasingOneKeyWakesItsWaiterThoughAWaiterOnAnotherKeyWaitsFirst() throws Exception {
        ReplicateGuard a = new ReplicateGuard("a18"), b = new ReplicateGuard("b18");
        a.acquire(0);
        b.acquire(0);
        // The waiter on b18 starts first and the waiter on a18 second; releasing a18 must let its
        // own waiter in within a second, even though the b18 waiter queued earlier.
        CompletableFuture<Void> onB = CompletableFuture.runAsync(() -> assertDoesNotThrow(() -> new ReplicateGuard("b18").acquire(5000)));
        Thread.sleep(100);
        CompletableFuture<Void> onA = CompletableFuture.runAsync(() -> assertDoesNotThrow(() -> new ReplicateGuard("a18").acquire(5000)));
        Thread.sleep(100);
        a.release();
        onA.get(1, TimeUnit.SECONDS);
        b.release();
        onB.get(1, TimeUnit.SECONDS);
    }
}
