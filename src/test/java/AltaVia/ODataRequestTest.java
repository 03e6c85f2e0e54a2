/*
 * Builds requests and checks how they are turned into API terms: column selection read from
 * request metadata, WHERE text split into a pushable filter and excluded predicates, QUERY
 * operation text, and key values parsed from resource paths. The request helper fills a new
 * RequestContext's metadata from name/value pairs. The column and builder helpers give
 * SqlFilterBuilder a fixed two-column Account table. Each filter test reuses one builder for
 * several buildFilterClause calls and reads getExcluded right after each one, since the excluded
 * list holds only the latest call's leftovers (2 entries, then 1 on the next call). Key tests open
 * an in-memory SQLite database so UrlKeyParser can read real column metadata.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Hashtable;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The OData request side: selected columns, API filter clauses, QUERY operations and key values of resource paths. */
class ODataRequestTest {

    /** A column selection as a library caller makes one. */
    static class Selection extends ColumnSelectBase {
    }

    /**
     * Settings come as name/value pairs (settings[0] names, settings[1] values, and so on), so the
     * count must be even. With no settings the metadata is left as the constructor made it.
     */
    static RequestContext request(String... settings) {
        // No row handler is given, because these tests read only the selection and filter state
        // and push no rows.
        RequestContext context = new RequestContext(null, null);
        for (int i = 0; i < settings.length; i += 2)
            context.getMetadata().set(settings[i], settings[i + 1]);
        return context;
    }

    /**
     * The precision goes into two positions and the measured length into another, and every other
     * flag is fixed. A measured length above the precision is what the last filter check relies
     * on, for example 80 against 50.
     */
    static ColumnInfo column(String name, int type, int measured, int precision) {
        return new ColumnInfo(0, null, null, "Account", name, type, measured, precision, precision, 0, false, true,
                true, true, false, false, false, null, null, null);
    }

    /**
     * Name is a VARCHAR of 50 and Amount an INTEGER of 10, both measured at 0. Any other name in a
     * filter, such as Unknown, is a column the builder does not know.
     */
    static SqlFilterBuilder builder() {
        SqlFilterBuilder b = new SqlFilterBuilder();
        b.setTable("Account", new ColumnInfo[] { column("Name", Types.VARCHAR, 0, 50), column("Amount", Types.INTEGER, 0, 10) });
        return b;
    }

    // --- choosing and renaming columns, formatting values ---

    @Test
    void selectsColumnsUnderTheirAliasesAndFormatsValues() throws Exception {
        Selection s = new Selection();
        // priv:columninfo lists column@alias@type entries separated by commas, so Id gets alias ID
        // and type int, and Name gets FullName and string.
        s.readConfig(request("odata:restrictcolumns", "true", "priv:columninfo", "Id@ID@int,Name@FullName@string", "odata:select", "Name"));
        // The selection is keyed by the lowercased alias and maps to the column name, so a $select
        // of Name gives fullname -> Name.
        assertEquals(Map.of("fullname", "Name"), s.selectColumns);
        // getAlias and getType are looked up by the lowercased column name.
        assertEquals("ID", s.getAlias("id"));
        assertEquals("string", s.getType("name"));
        assertFalse(s.restricted);
        assertEquals("true", ColumnSelectBase.formatValue("1", "Boolean"));
        // The ISO date-time is re-rendered with the given pattern, so the seconds are dropped.
        assertEquals("2024-01-02 03:04", ColumnSelectBase.formatDateValue("2024-01-02T03:04:05", "datetime", "yyyy-MM-dd HH:mm"));
        // The result is compared as an instant, not as text: 05:04:05.12 at +02:00 is 03:04:05.12
        // UTC, whatever offset the output is written with.
        assertEquals(Instant.parse("2024-01-02T03:04:05.120Z"),
                OffsetDateTime.parse(ColumnSelectBase.formatValue("2024-01-02 05:04:05.12+02:00", "Date")).toInstant());
    }

    @Test
    void unrestrictedRequestsSelectNothingAndBadDatesAreRefused() throws Exception {
        Selection s = new Selection();
        // With restrictcolumns false the $select is ignored, so neither the selection nor
        // getColumnNames gets an entry.
        s.readConfig(request("odata:restrictcolumns", "false", "priv:columninfo", "Id@ID@int", "odata:select", "Id"));
        assertTrue(s.selectColumns.isEmpty());
        assertTrue(s.getColumnNames().isEmpty());
        assertEquals("abc", ColumnSelectBase.formatValue("abc", "string"));
        // Text that cannot be read as a date raises MetadataException instead of being passed
        // through as the string case above is.
        assertThrows(MetadataException.class, () -> ColumnSelectBase.formatValue("yesterday", "date"));
    }

    @Test
    void columnsComeFromTheRunningOperationOrTheNamedOne() throws Exception {
        OperationInfo accounts = new OperationInfo();
        accounts.inputs.add(new ColumnDef("*", null, null));
        accounts.outputs.add(new ColumnDef("Name", "FullName", "string"));
        accounts.outputs.add(new ColumnDef("Id", "", "int"));
        // There is no priv:columninfo here, so the columns come from the OperationInfo stored
        // under the _opname value in the scope's operations map.
        RequestContext parent = request("odata:restrictcolumns", "true", "_opname", "GetAccounts");
        parent.scope.operations.put("GetAccounts", accounts);

        Selection named = new Selection();
        named.readConfig(parent);
        assertEquals("FullName", named.getAlias("name"));
        // An empty alias falls back to the column name itself.
        assertEquals("Id", named.getAlias("id"));
        assertTrue(named.restricted, "no $select and a * input");

        // a called request inherits the caller's settings; the operation running comes before the named one
        OperationInfo contacts = new OperationInfo();
        contacts.outputs.add(new ColumnDef("Email", "Mail", "string"));
        parent.scope.operationStack.push(new StackEntry(contacts));
        // The child sees the parent's settings and the pushed stack entry. Only odata:select is
        // added on the child itself.
        RequestContext child = parent.createChild(null, null, null);
        child.getMetadata().set("odata:select", "Email");
        Selection running = new Selection();
        running.readConfig(child);
        // Email's alias Mail, lowercased, is the key, and Name from GetAccounts is not considered.
        assertEquals(Map.of("mail", "Email"), running.selectColumns);
        // A column that the running operation does not output gets an empty alias, not null.
        assertEquals("", running.getAlias("name"));
        assertFalse(running.restricted);
    }

    // --- the API filter clause ---

    @Test
    void buildsAFilterClauseAndLeavesTheRestToTheEngine() throws Exception {
        SqlFilterBuilder b = builder();
        // Both predicates compare a known column with a literal, so the text comes back as given,
        // doubled quote included, and nothing is excluded.
        assertEquals("Name = 'O''Brien' AND Amount >= 2", b.buildFilterClause("Name = 'O''Brien' AND Amount >= 2", null, null));
        assertTrue(b.getExcluded(ClauseKind.Where).isEmpty());

        // Of three AND-ed predicates only Amount > 5 is kept. The range comparison on the string
        // column Name and the LEN function call become the two excluded entries.
        assertEquals("Amount > 5", b.buildFilterClause("Name > 'A' AND LEN(Name) > 1 AND Amount > 5", null, null));
        assertEquals(2, b.getExcluded(ClauseKind.Where).size());
        // LIKE is kept, but its % wildcard becomes * and the predicate is wrapped in parentheses.
        assertEquals("(Name LIKE 'Jo*')", b.buildFilterClause("Name LIKE 'Jo%'", null, null));
    }

    @Test
    void anOrIsPushedWholeOrNotAtAll() throws Exception {
        SqlFilterBuilder b = builder();
        // An OR whose branches can all be pushed stays whole inside the AND.
        assertEquals("Amount = 1 AND (Name = 'a' OR Name IS NOT NULL)",
                b.buildFilterClause("Amount = 1 AND (Name = 'a' OR Name IS NOT NULL)", null, null));
        // Name > 'A' cannot be pushed, so the whole OR is refused. What is excluded is the OR node
        // itself, not its branches.
        assertEquals("", b.buildFilterClause("Amount = 1 OR Name > 'A'", null, null));
        assertEquals(1, b.getExcluded(ClauseKind.Where).size());
        assertTrue(b.getExcluded(ClauseKind.Where).get(0) instanceof LogicalExpression);
    }

    @Test
    void leavesPredicatesItCannotReadToTheEngine() throws Exception {
        SqlFilterBuilder b = builder();
        // IN and BETWEEN are not translated. Each is excluded as its own entry.
        assertEquals("Name = 'a'", b.buildFilterClause("Name = 'a' AND Amount IN (1, 2) AND Amount BETWEEN 1 AND 2", null, null));
        assertEquals(2, b.getExcluded(ClauseKind.Where).size());
        // This OR holds a NOT around LIKE and an arithmetic operand, so it is excluded as one
        // entry and only Amount = 1 remains.
        assertEquals("Amount = 1", b.buildFilterClause("Amount = 1 AND (Name = 'b' OR NOT (Name LIKE 'x%') OR Amount * 2 != 4)", null, null));
        assertEquals(1, b.getExcluded(ClauseKind.Where).size());
        assertTrue(b.getExcluded(ClauseKind.Where).get(0) instanceof LogicalExpression);
        // Arithmetic or parentheses around the column side make each such comparison an excluded
        // entry of its own, while the AND-ed comparison and the pushable OR beside it stay.
        for (String operand : new String[] { "(Amount + 1) > 3", "3 < (Amount * 2)", "(Amount) = 4" }) {
            assertEquals("Name = 'a' AND (Name = 'b' OR Amount = 1)", b.buildFilterClause("Name = 'a' AND " + operand + " AND (Name = 'b' OR Amount = 1)", null, null));
            assertEquals(1, b.getExcluded(ClauseKind.Where).size(), operand);
        }
        // Arithmetic on the literal side is refused too. The excluded condition keeps its operator
        // and the unparsed rest, 2 + 1, as the suffix.
        assertEquals("", b.buildFilterClause("Amount >= 2 + 1", null, null));
        ComparisonCondition ge = (ComparisonCondition) b.getExcluded(ClauseKind.Where).get(0);
        assertEquals(">= 2 + 1", ge.getOperator() + " " + ge.getSuffix());
    }

    @Test
    void refusesWhatTheApiCannotTake() throws Exception {
        SqlFilterBuilder b = builder();
        // A literal of 1001 characters is refused, so only the Name comparison is dropped.
        String longValue = "x".repeat(1001);
        assertEquals("Amount = 1", b.buildFilterClause("Name = '" + longValue + "' AND Amount = 1", null, null));
        // An unknown column and a column compared with a column are both unpushable, and because
        // they are OR-ed nothing is left.
        assertEquals("", b.buildFilterClause("Unknown < 3 OR Name = Amount", null, null));
        // With Orders as the second argument, a predicate qualified by Orders is kept and one on
        // Lines is excluded.
        assertEquals("Orders.Total = 3", b.buildFilterClause("Orders.Total = 3 AND Lines.Qty = 1", "Orders", null));
        assertEquals(1, b.getExcluded(ClauseKind.Where).size());
        // Malformed text, such as a missing right operand or two terms with no operator between
        // them, raises MetadataException rather than being excluded.
        assertThrows(MetadataException.class, () -> b.buildFilterClause("Name = ", null, null));
        assertThrows(MetadataException.class, () -> b.buildFilterClause("Name = 'a' Amount", null, null));

        // setTable replaces the columns of the same builder. Both new columns are measured above
        // their precision, 80 over 50 and 900 over 255.
        b.setTable("Account", new ColumnInfo[] { column("Name", Types.VARCHAR, 80, 50), column("Memo", Types.VARCHAR, 900, 255) });
        assertEquals("", b.buildFilterClause("Name = 'a'", null, null), "two truncated columns");
    }

    // --- QUERY operations ---

    @Test
    void parsesTheQueryText() throws Exception {
        // The text follows a leading name, X. The QUERY keyword is optional, as the third case
        // shows, and clone keeps the text.
        QueryOperation op = new QueryOperation(new Tokenizer("X QUERY 'select 1'"), null);
        assertEquals("select 1", op.getQueryText());
        assertEquals("select 1", ((QueryOperation) op.clone()).getQueryText());
        assertEquals("select 2", new QueryOperation(new Tokenizer("X 'select 2'"), null).getQueryText());
    }

    // --- key values of resource paths ---

    static UrlKeyParser keyParser(Connection db, String table) throws Exception {
        // The parser takes its column metadata from a SELECT * over the table, so each test
        // creates the table before calling this.
        Statement st = db.createStatement();
        return new UrlKeyParser(new DbQueryResultSet(st, st.executeQuery("SELECT * FROM " + table), 0, null), 0, null);
    }

    @Test
    void readsKeyValuesFromResourcePaths() throws Exception {
        // The in-memory database exists only for this connection and is dropped when the try block
        // closes it.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            db.createStatement().executeUpdate("CREATE TABLE Orders(OrderID INTEGER, Line INTEGER, Note TEXT)");
            db.createStatement().executeUpdate("CREATE TABLE Accounts(AccountId TEXT)");
            // Named keys come back under their names. A single unnamed quoted value comes back
            // under $, and a path without parentheses gives an empty map.
            assertEquals(Map.of("OrderID", "5", "Line", "2"), keyParser(db, "Orders").parse("Orders(OrderID=5,Line=2)", "Orders"));
            assertEquals(Map.of("$", "A1"), keyParser(db, "Accounts").parse("Accounts('A1')", "Accounts"));
            assertEquals(Map.of(), keyParser(db, "Accounts").parse("Accounts", "Accounts"));
        }
    }

    @Test
    void resourcePathsAreDecodedAndCheckedAgainstTheTable() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            db.createStatement().executeUpdate("CREATE TABLE Orders(OrderID INTEGER, Line INTEGER, Note TEXT)");
            UrlKeyParser p = keyParser(db, "Orders");
            // A full URL with percent-encoding, later segments and a query string is accepted.
            // Names match columns regardless of case and are returned in the table's casing.
            // %27O%27%27Brien%201%27 decodes to 'O''Brien 1', whose doubled quote becomes one.
            assertEquals(Map.of("Note", "O'Brien 1", "Line", "7"),
                    p.parse("https://h/api/v9/Orders(note=%27O%27%27Brien%201%27,LINE=7)/lines?$top=1", "Orders"));
            Hashtable<String, String> keys = p.parse("/api/Orders(note='O''Brien',LINE=7)", "Orders");
            assertEquals("O'Brien", keys.get("Note"));
            assertEquals("7", keys.get("Line"));
            // An unknown key name is refused with a message that names it.
            MetadataException unknown = assertThrows(MetadataException.class, () -> p.parse("Orders(Qty=1)", "Orders"));
            assertTrue(unknown.getMessage().contains("Qty"));
            // An unnamed value among named ones, a missing closing parenthesis, and a path naming
            // another table are each refused.
            assertThrows(MetadataException.class, () -> p.parse("Orders(OrderID=5,2)", "Orders"));
            assertThrows(MetadataException.class, () -> p.parse("Orders(OrderID=5", "Orders"));
            assertThrows(MetadataException.class, () -> p.parse("Accounts('A1')", "Orders"));
        }
    }
}
