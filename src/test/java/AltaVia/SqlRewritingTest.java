/*
 * Tests the rewrites applied to parsed query trees: function mappers that turn one function call
 * into another, date-literal handlers, renaming of the result-info table, IS NOT NULL on key
 * columns, star expansion from metadata, join inversion, join rules, cached metadata and UPSERT
 * parsing. Before each test a fresh SQLite file is created with Account and Contact tables and one
 * index, and a Connection2 is opened on its URL, so metadata lookups read a real catalog. Query
 * trees are built by hand with small helpers, and sql and names turn the results back into text
 * for comparison.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL rewriting before pushdown: function mappers, date literals, SELECT rewrites, join inversion, metadata, UPSERT. */
class SqlRewritingTest {

    @TempDir
    Path dir;
    /**
     * Rebuilt before every test over a new file in that test's temporary directory, so a schema
     * change in one test cannot reach another.
     */
    Connection2 conn;

    @BeforeEach
    void database() throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("meta.db");
        // The schema is created through plain JDBC, and that connection is closed before
        // Connection2 opens its own.
        try (java.sql.Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            // Id is the only key column. ContactId is NOT NULL without being a key, which the key
            // rewrite tests depend on.
            st.execute("CREATE TABLE Account(Id INTEGER PRIMARY KEY NOT NULL, Name TEXT, OwnerId INTEGER)");
            st.execute("CREATE TABLE Contact(ContactId INTEGER NOT NULL, AccountId INTEGER, Email TEXT)");
            // The single index that the metadata cache test looks up and then drops.
            st.execute("CREATE INDEX ix_account_name ON Account(Name)");
        }
        Map<String, String> props = new HashMap<>();
        props.put("URL", url);
        conn = new Connection2(props);
    }

    static ExpressionFunction fn(String name, MappedExpression... args) {
        return new ExpressionFunction(name, args(args));
    }

    /**
     * Wraps the arguments in the list type that ExpressionFunction and the mappers expect.
     */
    static ExpressionList<MappedExpression> args(MappedExpression... args) {
        ExpressionList<MappedExpression> params = new ExpressionList<>();
        params.addAll(Arrays.asList(args));
        return params;
    }

    static ExpressionSource num(String n) {
        return new ExpressionSource(LiteralType.NUMBER, n);
    }

    static ColumnReference col(TableName t, String name) {
        return new ColumnReference(t, name);
    }

    static TableName table(String name) {
        // A table with no catalog, no schema and no alias.
        return TableName.builder(null, null, name).build();
    }

    static SelectNode select(TableName t, Expression... columns) {
        // A select with no parent, whose columns are appended to its live column list.
        SelectNode s = new SelectNode(null);
        s.setTable(t);
        s.getColumns().addAll(Arrays.asList(columns));
        return s;
    }

    /** A mapped expression as SQL text; a BinaryExpr here is always MULTIPLY. */
    static String sql(MappedExpression e) {
        // Renders a function as NAME(a,b). A comma goes before each argument except the first,
        // which is detected by the text still ending in '('.
        if (e instanceof ExpressionFunction) {
            StringBuilder sb = new StringBuilder(((ExpressionFunction) e).getName()).append('(');
            for (MappedExpression p : ((ExpressionFunction) e).getParams()) {
                sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ",").append(sql(p));
            }
            return sb.append(')').toString();
        }
        if (e instanceof BinaryExpr) {
            return sql(((BinaryExpr) e).getLeft()) + "*" + sql(((BinaryExpr) e).getRight());
        }
        // Only STRING literals are quoted, and numbers and columns print by name.
        if (e instanceof ExpressionSource && ((ExpressionSource) e).getLiteralType() == LiteralType.STRING) {
            return "'" + ((ExpressionSource) e).getName() + "'";
        }
        return ((Expression) e).getName();
    }

    /**
     * Joins the columns with commas, prefixing each with its qualifier and a dot when it has one,
     * as in "Account.Id".
     */
    static String names(List<? extends Expression> columns) {
        StringBuilder sb = new StringBuilder();
        for (Expression e : columns) {
            sb.append(sb.length() == 0 ? "" : ",").append(e.getQualifier() == null ? "" : e.getQualifier() + ".").append(e.getName());
        }
        return sb.toString();
    }

    // --- jobs ---

    @Test
    void dateAddFunctionsBecomeDateadd() throws Exception {
        // DATE_ADD with an interval maps to DATEADD(unit, amount, date), with the unit as a quoted
        // string.
        DateAddFunctionRewriter m = new DateAddFunctionRewriter();
        ColumnReference d = col(null, "d");
        ExpressionFunction add = fn("DATE_ADD", d, new IntervalExpr(num("3"), new Interval(IntervalUnit.MONTH)));
        assertTrue(m.canMap(add));
        assertEquals("DATEADD('MONTH',3,d)", sql(m.map(add)));
        // DATE_SUB negates the amount by wrapping it as -1*amount rather than changing the
        // literal.
        assertEquals("DATEADD('DAY',-1*2,d)", sql(m.map(fn("DATE_SUB", d, new IntervalExpr(num("2"), new Interval(IntervalUnit.DAY))))));
        // ADDDATE and SUBDATE with a plain number use days. SUBDATE negates the literal itself,
        // giving -5, and the names match regardless of case.
        assertEquals("DATEADD('DAY',5,d)", sql(m.map(fn("ADDDATE", d, num("5")))));
        assertEquals("DATEADD('DAY',-5,d)", sql(m.map(fn("subdate", d, num("5")))));
    }

    @Test
    void strToDateAndStddevAreMapped() throws Exception {
        ColumnReference x = col(null, "x");
        DateFormatFunctionMapper df = new DateFormatFunctionMapper();
        // The second constructor argument is the alias, which the mapped call keeps.
        ExpressionFunction parse = new ExpressionFunction("STR_TO_DATE", "born", args(x, new ExpressionSource(LiteralType.STRING, "%Y")));
        assertTrue(df.canMap(parse));
        MappedExpression mapped = df.map(parse);
        // STR_TO_DATE becomes DATE_FORMAT with the same arguments.
        assertEquals("DATE_FORMAT(x,'%Y')", sql(mapped));
        assertEquals("born", ((Expression) mapped).getAlias());

        StdevFunctionRewriter sd = new StdevFunctionRewriter();
        ExpressionFunction stddev = fn("STDDEV", x);
        assertTrue(sd.canMap(stddev));
        // STDDEV maps to STDEV, and the result gets a generated alias made of the function name,
        // an underscore and the argument name.
        assertEquals("STDEV(x)", sql(sd.map(stddev)));
        assertEquals("STDDEV_x", ((Expression) sd.map(stddev)).getAlias());
    }

    @Test
    void dateLiteralHandlerIsFound() throws Exception {
        // Handlers are found by the L_ prefix. The returned name drops the prefix, and the value
        // is the number argument.
        LiteralHandler h = LiteralHandlers.findHandler(fn("L_LAST_N_DAYS", num("5")), new ParserContext(conn));
        assertEquals("LAST_N_DAYS", h.getName());
        assertEquals(5, h.getValue());
        // A second lookup with 7 leaves the handler returned earlier at 5.
        LiteralHandlers.findHandler(fn("L_LAST_N_DAYS", num("7")), new ParserContext(conn));
        assertEquals(5, h.getValue());
    }

    @Test
    void resultInfoTableIsRenamedAndSessionOpened() throws Exception {
        // The name carries a #TEMP suffix that the rewrite strips.
        TableName info = table("LastResultInfo#TEMP");
        SelectNode s = select(info, col(info, "RowsAffected"));
        // The rewrite renames the table, sets its alias to the new name when none was given,
        // requalifies its columns, and opens the session so the table exists there.
        new QueryRewriter(conn).rewrite(new QueryText(s));
        assertEquals("LastResultInfo", s.getTable().getName());
        assertEquals("LastResultInfo", s.getTable().getAlias());
        assertEquals("LastResultInfo.RowsAffected", names(s.getColumns()));
        assertTrue(conn.getSession().containsTable("LastResultInfo"));
    }

    @Test
    void notNullOnKeyBecomesTrue() throws Exception {
        SelectNode s = select(table("Account"), col(null, "Name"));
        // The right side is a negated null literal, the IS NOT NULL form that the rewrite looks
        // for.
        s.setWhere(new Comparison(col(null, "Id"), ComparisonOperator.IS, new ExpressionSource(new LiteralValue(LiteralType.STRING, null).negate())));
        // Id is the primary key and cannot be null, so the whole WHERE is replaced by the shared
        // TRUE node.
        new PrimaryKeyRewriter(new JdbcMetadataProvider(conn)).rewrite(new QueryText(s));
        assertSame(Comparison.TRUE_NODE, s.getWhere());
    }

    @Test
    void starIsExpandedFromMetadata() throws Exception {
        SelectNode s = select(table("Account"), new WildcardColumn());
        // With true as the third argument, the star is replaced by the table's columns from
        // metadata, in table order and qualified by the table name. Compare notAware below, where
        // the star is only qualified.
        new StarColumnExpander(null, new ArrayList<>(), true).visit(s, new JdbcMetadataProvider(conn), new ExpansionContext());
        assertEquals("Account.Id,Account.Name,Account.OwnerId", names(s.getColumns()));
    }

    @Test
    void ambiguousColumnOfDerivedTableIsRefused() {
        TableName t = table("t");
        // The inner select yields two columns, both named a.
        SelectNode inner = select(t, col(t, "a"), new ColumnReference(t, "a", "a", java.sql.Types.OTHER, -1));
        SelectNode outer = select(TableName.fromSelect(inner), new WildcardColumn());
        // A star over that derived table cannot choose between the two and throws, before any
        // metadata is needed.
        MetadataException e = assertThrows(MetadataException.class,
                () -> new StarColumnExpander(null, new ArrayList<>()).visit(outer, null, new ExpansionContext()));
        assertTrue(e.getMessage().contains("Column 'a' is ambiguous."), e.getMessage());
    }

    @Test
    void leftJoinIsTurnedAround() throws Exception {
        TableRef t1 = new TableRef(table("Account"), JoinType.LEFT);
        TableRef t2 = new TableRef(table("Contact"), JoinType.INNER);
        // Account LEFT JOIN Contact ON Account.Id = Contact.AccountId, selecting *.
        JoinNode join = new JoinNode(select(t1), select(t2),
                new JoinCondition(t1, t2, ComparisonOperator.EQUAL, col(t1, "Id"), col(t2, "AccountId")));
        join.getColumns().add(new WildcardColumn());
        DiagnosticLog log = new DiagnosticLog();
        // The pair names the two tables the optimization concerns. The inverter rewrites the join
        // in place and logs a warning.
        new JoinInverter(join, new OptimizationRequest(new TablePair(t1, t2)), log).rewrite(join);

        JoinCondition on = join.getCondition();
        assertEquals("Contact", on.getLeftTable().getName());
        // Contact moves to the left with join type RIGHT, so Account remains the side whose rows
        // are all kept.
        assertEquals(JoinType.RIGHT, on.getLeftTable().getJoinType());
        assertEquals("Account", on.getRightTable().getName());
        assertEquals("Account.Id", names(List.of(on.getLeftColumn())));
        assertEquals("Contact", join.getPrimaryTable().getName());
        // The single star becomes one qualified star per table, with Account first.
        assertEquals("Account.*,Contact.*", names(join.getColumns()));
        assertEquals(List.of("WARNING: 2-tables join inversion required to proceed with optimization."), log.getEntries());
    }

    @Test
    void joinIsTurnedAroundWhenItsConditionNamesTheRightTableFirst() throws Exception {
        TableRef t1 = new TableRef(table("Account"), JoinType.LEFT);
        TableRef t2 = new TableRef(table("Contact"), JoinType.INNER);
        JoinNode join = new JoinNode(select(t1), select(t2), new JoinCondition(t1, t2, ComparisonOperator.EQUAL, col(t1, "Id"), col(t2, "AccountId")));
        // Replaces the condition with one that names Contact first, and inverting this join then
        // puts Account back on the left.
        join.setCondition(new JoinCondition(t2, t1, ComparisonOperator.EQUAL, col(t2, "AccountId"), col(t1, "Id")));
        join.getColumns().add(new WildcardColumn());
        new JoinInverter(join, new OptimizationRequest(new TablePair(t1, t2)), new DiagnosticLog()).rewrite(join);
        assertEquals("Account", join.getCondition().getLeftTable().getName());
        assertEquals("Contact", join.getCondition().getRightTable().getName());
        assertEquals("Account.*,Contact.*", names(join.getColumns()));
    }

    @Test
    void columnAndIndexMetadataIsCachedPerTable() throws Exception {
        // Column and index lookups are cached per table, so tables already read do not see later
        // schema changes.
        CachingMetaDataProvider md = new CachingMetaDataProvider(conn);
        ColumnInfo[] cols = md.getColumns(null, null, "Account");
        assertEquals(3, cols.length);
        // Id is the first column and reports as a key that is not nullable.
        assertTrue(cols[0].isKey() && !cols[0].isNullable());
        assertEquals("ix_account_name", md.getIndexes(null, null, "Account")[0].getName());
        // Changes the schema through a separate JDBC connection after Account has been cached.
        try (java.sql.Connection c = DriverManager.getConnection(conn.getProperty("URL")); Statement st = c.createStatement()) {
            st.execute("ALTER TABLE Account ADD COLUMN Extra TEXT");
            st.execute("DROP INDEX ix_account_name");
        }
        // Account still shows 3 columns and the dropped index. Contact, first looked up now, is
        // read fresh, and an uncached provider sees the added fourth column.
        assertEquals(3, md.getColumns(null, null, "Account").length);
        assertEquals(1, md.getIndexes(null, null, "Account").length);
        assertEquals(3, md.getColumns(null, null, "Contact").length);
        assertEquals(4, new JdbcMetadataProvider(conn).getColumns(null, null, "Account").length);
    }

    @Test
    void upsertIsRepresented() throws Exception {
        // A bracketed identifier and a doubled quote: the table parses as dbo.Account and the
        // second value as O'Brien.
        UpsertCommand u = new UpsertCommand(new SqlTokenizer("UPSERT INTO dbo.[Account] (Id, Name) VALUES (1, 'O''Brien')"), null);
        // The loop below checks that the clone answers each accessor the same as the original.
        UpsertCommand copy = (UpsertCommand) u.clone();
        for (UpsertCommand c : new UpsertCommand[] { u, copy }) {
            assertEquals("UPSERT", c.getCommandName());
            assertEquals("dbo.Account", c.getTable().getFullName());
            assertEquals("Account.Id,Account.Name", names(c.getColumns()));
            assertEquals("O'Brien", c.getValues().get(1).getName());
        }
        // QueryText classifies the parsed command as an UPSERT.
        assertEquals(QueryKind.UPSERT, new QueryText(u).getKind());
    }

    // --- branches and errors ---

    @Test
    void otherIntervalsAndAliasesAreKept() throws Exception {
        DateAddFunctionRewriter m = new DateAddFunctionRewriter();
        ColumnReference d = col(null, "d");
        // Year intervals also become DATEADD, and the alias on the source call is carried over to
        // the result.
        ExpressionFunction sub = new ExpressionFunction("DATE_SUB", "yearAgo", args(d, new IntervalExpr(num("1"), new Interval(IntervalUnit.YEAR))));
        MappedExpression mapped = m.map(sub);
        assertEquals("DATEADD('YEAR',-1*1,d)", sql(mapped));
        assertEquals("yearAgo", ((Expression) mapped).getAlias());
        // canMap refuses DATE_ADD with only a date, or with a column as its second argument.
        assertFalse(m.canMap(fn("DATE_ADD", d)));
        assertFalse(m.canMap(fn("DATE_ADD", d, col(null, "n"))));
        // STR_TO_DATE needs a format argument, and a column that is merely named STDDEV is not a
        // function call.
        assertFalse(new DateFormatFunctionMapper().canMap(fn("STR_TO_DATE", d)));
        assertFalse(new StdevFunctionRewriter().canMap(col(null, "STDDEV")));
    }

    @Test
    void literalHandlerRefusesOtherNamesAndBadArguments() throws Exception {
        ParserContext ctx = new ParserContext(conn);
        // A name without the L_ prefix, or an unknown L_ name, returns no handler.
        assertNull(LiteralHandlers.findHandler(fn("LAST_N_DAYS", num("5")), ctx));
        assertNull(LiteralHandlers.findHandler(fn("L_NO_SUCH_LITERAL"), ctx));
        // L_TODAY takes no arguments.
        assertEquals("TODAY", LiteralHandlers.findHandler(fn("L_TODAY"), ctx).getName());
        // L_NEXT_N_WEEKS rejects a count of 0, a second argument, and a string in place of a
        // number.
        MetadataException e = assertThrows(MetadataException.class, () -> LiteralHandlers.findHandler(fn("L_NEXT_N_WEEKS", num("0")), ctx));
        assertTrue(e.getMessage().contains("Invalid parameter in literal 'L_NEXT_N_WEEKS'"), e.getMessage());
        assertThrows(MetadataException.class, () -> LiteralHandlers.findHandler(fn("L_NEXT_N_WEEKS", num("1"), num("2")), ctx));
        assertThrows(MetadataException.class,
                () -> LiteralHandlers.findHandler(fn("L_NEXT_N_WEEKS", new ExpressionSource(LiteralType.STRING, "3")), ctx));
    }

    @Test
    void resultInfoAliasIsKeptAndOtherTablesAreLeft() throws Exception {
        // The name matches regardless of case, and an alias that is already given is kept.
        TableName info = TableName.builder(null, null, "lastresultinfo#temp").setAlias("r").build();
        TableName other = table("Account");
        SelectNode s = select(info, col(other, "Name"));
        // The rewrite also succeeds when the session is already open.
        conn.getSession().open();
        new QueryRewriter(conn).rewrite(new QueryText(s));
        assertEquals("LastResultInfo", s.getTable().getName());
        assertEquals("r", s.getTable().getAlias());
        // A column of another table keeps its original table object.
        assertSame(other, s.getColumns().get(0).getTable());
    }

    @Test
    void keyRewriteReachesIntoAndLeavesOtherColumns() throws Exception {
        MappedExpression notNull = new ExpressionSource(new LiteralValue(LiteralType.STRING, null).negate());
        MappedExpression isNull = new ExpressionSource(LiteralType.STRING, null);
        Comparison nameNotNull = new Comparison(col(null, "Name"), ComparisonOperator.IS, notNull);
        Comparison idIsNull = new Comparison(col(null, "Id"), ComparisonOperator.IS, isNull);
        Comparison contactNotNull = new Comparison(col(null, "ContactId"), ComparisonOperator.IS, notNull);
        SelectNode s = select(table("Account"));
        // Builds (Id IS NOT NULL AND Name IS NOT NULL) OR Id IS NULL, in which only the first
        // comparison tests a key for NOT NULL.
        s.setWhere(new LogicalExpression(new LogicalExpression(new Comparison(col(null, "Id"), ComparisonOperator.IS, notNull),
                LogicalOperator.And, nameNotNull), LogicalOperator.Or, idIsNull));
        PrimaryKeyRewriter pk = new PrimaryKeyRewriter(new JdbcMetadataProvider(conn));
        pk.rewrite(new QueryText(s));
        LogicalExpression or = (LogicalExpression) s.getWhere();
        LogicalExpression and = (LogicalExpression) or.getLeft();
        // The key test inside the AND becomes TRUE. Name is not a key, and Id IS NULL is not the
        // NOT NULL form, so both remain the same objects.
        assertSame(Comparison.TRUE_NODE, and.getLeft());
        assertSame(nameNotNull, and.getRight());
        assertSame(idIsNull, or.getRight());

        // ContactId is NOT NULL but not a key; a column of another table is checked against its own table
        SelectNode c = select(table("Contact"));
        c.setWhere(contactNotNull);
        pk.rewrite(new QueryText(c));
        assertSame(contactNotNull, c.getWhere());
        c.setWhere(new Comparison(col(table("Account"), "Id"), ComparisonOperator.IS, notNull));
        pk.rewrite(new QueryText(c));
        assertSame(Comparison.TRUE_NODE, c.getWhere());
    }

    @Test
    void starExpansionBranches() throws Exception {
        JdbcMetadataProvider md = new JdbcMetadataProvider(conn);
        TableName acc = TableName.builder(null, null, "Account").setAlias("a").build();
        // A star qualified by the alias a expands to the table's columns, each qualified by a,
        // ahead of the existing column x.
        SelectNode qualified = select(acc, new WildcardColumn(TableName.builder(null, null, "a").setAlias("a").build()), col(acc, "x"));
        new StarColumnExpander(null, new ArrayList<>(), true).visit(qualified, md, new ExpansionContext());
        assertEquals("a.Id,a.Name,a.OwnerId,a.x", names(qualified.getColumns()));

        SelectNode notAware = select(table("Account"), new WildcardColumn());
        // Without the third argument, the star is only qualified with the table name and is not
        // expanded.
        new StarColumnExpander(null, new ArrayList<>()).visit(notAware, md, new ExpansionContext());
        assertEquals("Account.*", names(notAware.getColumns()));

        ExpansionContext keep = new ExpansionContext();
        // An excluded table keeps its bare star, and the lower-case name still matches Account.
        keep.exclude("account");
        SelectNode excluded = select(table("Account"), new WildcardColumn());
        new StarColumnExpander(null, new ArrayList<>(), true).visit(excluded, md, keep);
        assertEquals("*", names(excluded.getColumns()));

        SelectNode union = select(table("Account"), new WildcardColumn());
        // A select carrying a set operation keeps its star.
        union.setSetOperation(new SetOperation("UNION", select(table("Contact"), new WildcardColumn())));
        new StarColumnExpander(null, new ArrayList<>(), true).visit(union, md, new ExpansionContext());
        assertEquals("*", names(union.getColumns()));

        // a derived table over a star is expanded inside first, then outside
        SelectNode nested = select(TableName.fromSelect(select(table("Contact"), new WildcardColumn())), new WildcardColumn());
        new StarColumnExpander(null, new ArrayList<>(), true).visit(nested, md, new ExpansionContext());
        // The outer columns come from the expanded inner select and carry no qualifier.
        assertEquals("ContactId,AccountId,Email", names(nested.getColumns()));
    }

    @Test
    void joinInversionKeepsFullJoinsAndRefusesOtherTables() throws Exception {
        // A FULL join stays FULL when the sides swap, and an explicit column list is left as it
        // is.
        TableRef t1 = new TableRef(table("Account"), JoinType.FULL);
        TableRef t2 = new TableRef(table("Contact"), JoinType.INNER);
        JoinNode join = new JoinNode(select(t1), select(t2), new JoinCondition(t1, t2, ComparisonOperator.EQUAL, col(t1, "Id"), col(t2, "AccountId")));
        join.getColumns().add(col(t2, "Email"));
        new JoinInverter(join, new OptimizationRequest(new TablePair(t1, t2)), new DiagnosticLog()).rewrite(join);
        assertEquals(JoinType.FULL, join.getCondition().getLeftTable().getJoinType());
        assertEquals("Contact", join.getCondition().getLeftTable().getName());
        assertEquals("Contact.Email", names(join.getColumns()));

        DiagnosticLog log = new DiagnosticLog();
        // Building another inverter over the join just inverted throws, and so does a pair with a
        // null table.
        assertThrows(MetadataException.class, () -> new JoinInverter(join, new OptimizationRequest(new TablePair(t1, t2)), log));
        assertThrows(MetadataException.class, () -> new JoinInverter(join, new OptimizationRequest(new TablePair(t2, null)), log));
    }

    @Test
    void badUpsertTextIsRefused() {
        // Each of these is refused: a missing INTO, an unterminated string, fewer values than
        // columns, and a column name used as a value.
        assertThrows(MetadataException.class, () -> new UpsertCommand(new SqlTokenizer("UPSERT Account VALUES (1)"), null));
        assertThrows(MetadataException.class, () -> new UpsertCommand(new SqlTokenizer("UPSERT INTO Account (Id) VALUES ('x)"), null));
        assertThrows(MetadataException.class, () -> new UpsertCommand(new SqlTokenizer("UPSERT INTO Account (Id, Name) VALUES (1)"), null));
        assertThrows(MetadataException.class, () -> new UpsertCommand(new SqlTokenizer("UPSERT INTO Account (Id) VALUES (Name)"), null));
    }

    @Test
    void joinCriteriaAndNestedTablesRules() {
        TableRef t1 = new TableRef(table("Account"), JoinType.LEFT);
        TableRef t2 = new TableRef(table("Contact"), JoinType.INNER);
        SelectNode left = select(t1);
        SelectNode right = select(t2);
        JoinNode join = new JoinNode(left, right, new JoinCondition(t1, t2, ComparisonOperator.EQUAL, col(t1, "Id"), col(t2, "AccountId")));
        // One condition on each side of the join, combined with AND.
        Comparison onAccount = new Comparison(col(t1, "Name"), ComparisonOperator.EQUAL, new ExpressionSource(LiteralType.STRING, "A"));
        Comparison onContact = new Comparison(col(t2, "Email"), ComparisonOperator.EQUAL, new ExpressionSource(LiteralType.STRING, "e"));
        join.setWhere(new LogicalExpression(onAccount, LogicalOperator.And, onContact));
        DiagnosticLog log = new DiagnosticLog();
        List<Exception> errors = new ArrayList<>();
        // applyTo reports true here and copies the Account condition into the left select.
        assertTrue(new CriteriaInJoinRule(log, errors).applyTo(join, new RewriteContext()));
        assertSame(onAccount, left.getWhere());
        assertNull(right.getWhere()); // Contact is the side of a LEFT JOIN that gets NULLs
        assertEquals(List.of("INFO: 1 criteria copied into the joined tables"), log.getEntries());

        NestedQueryTableRule nested = new NestedQueryTableRule(log, errors);
        RewriteContext ctx = new RewriteContext();
        // A derived table over another derived table, both selecting column a with no aliases.
        SelectNode named = select(TableName.fromSelect(select(TableName.fromSelect(select(table("t"))), col(null, "a"))), col(null, "a"));
        // The rule names the derived tables from the inside out: T1 for the inner one and T2 for
        // the outer one.
        assertTrue(nested.applyTo(named, ctx));
        assertEquals("T2", named.getTable().getAlias());
        assertEquals("T1", named.getTable().getSubquery().getTable().getAlias());
        SelectNode starOverOne = select(TableName.fromSelect(select(table("t"))), new WildcardColumn());
        // A star over a single derived table is left alone, and a non-select statement is not
        // handled, so both calls return false.
        assertFalse(nested.applyTo(starOverOne, ctx));
        assertFalse(nested.applyTo(new InsertStatement(null), ctx));
        // Neither rule added an error to the shared list.
        assertTrue(errors.isEmpty());
    }
}
