/*
 * Tests evaluation of query expressions without a database. Aggregates are fed row by row through
 * prepare, accumulate and finish on one shared EvalContext. Scalar functions are called directly
 * or through ExpressionFunction against a one-row context. Duplicate-row filtering, ordered node
 * sets and timestamp formatting are covered as well. Rows are RowValue objects over id, amount and
 * name with id as the key, and the null amount in the third row shows how aggregates treat nulls.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The in-memory SQL evaluator: aggregates, scalar functions, duplicate rows, node sets and timestamp output. */
class SqlEvaluatorTest {
    static final String[] COLUMNS = { "id", "amount", "name" };

    /**
     * Builds a row over COLUMNS whose key column is id, the column that duplicate filtering
     * compares.
     */
    static RowValue row(Object id, Object amount, String name) {
        return new RowValue(COLUMNS, new Object[] { id, amount, name }, new String[] { "id" });
    }

    /**
     * The amounts are 1, 2, null and 3: three non-null values that sum to 6 with a mean of 2.
     */
    static final RowValue[] ROWS = { row(1, 1, "a"), row(2, 2, "b"), row(3, null, "c"), row(4, 3, "d") };

    static ExpressionFunction fn(String name, MappedExpression... args) {
        ExpressionList<MappedExpression> params = new ExpressionList<>();
        params.addAll(Arrays.asList(args));
        return new ExpressionFunction(name, params);
    }

    static ColumnReference col(String name) {
        return new ColumnReference(null, name);
    }

    static ExpressionSource lit(LiteralType type, String text) {
        return new ExpressionSource(type, text);
    }

    /**
     * Runs the full life of an aggregate: prepare once, then for each row set it on the context
     * and accumulate it as accepted, then finish to read the result. With no rows it goes straight
     * from prepare to finish.
     */
    static Object aggregate(ExpressionFunction function, RowValue... rows) throws Exception {
        AggregateExpression agg = new AggregateExpression(function, null);
        EvalContext ctx = new EvalContext();
        agg.prepare(ctx);
        for (RowValue r : rows) {
            ctx.setRow(r);
            agg.accumulate(ctx, true);
        }
        return agg.finish(ctx).getValue();
    }

    /** The value of a function call over one row with x = 100. */
    static Object call(String name, MappedExpression... args) throws Exception {
        EvalContext ctx = new EvalContext();
        ctx.setRow(new RowValue(new String[] { "x" }, new Object[] { 100 }, null));
        return fn(name, args).evaluate(ctx).getValue();
    }

    @Test
    void aggregatesAColumnOverRows() throws Exception {
        // COUNT(*) counts all four rows, while COUNT(amount) skips the null and gives 3. Both
        // return Long, and function names match regardless of case.
        assertEquals(4L, aggregate(fn("COUNT", col("*")), ROWS));
        assertEquals(3L, aggregate(fn("count", col("amount")), ROWS));
        assertEquals(6L, aggregate(fn("SUM", col("amount")), ROWS));
        // AVG over 1, 2 and 3 is 6 / 3 = 2.0, returned as a Double.
        assertEquals(2.0, aggregate(fn("AVG", col("amount")), ROWS));
        assertEquals(1, aggregate(fn("MIN", col("amount")), ROWS));
        assertEquals(3, aggregate(fn("MAX", col("amount")), ROWS));
        // Sample variance: the deviations -1, 0 and 1 from the mean 2 square and sum to 2, and 2
        // divided by n - 1 = 2 gives 1.0. STDDEV is its square root, also 1.0.
        assertEquals(1.0, aggregate(fn("VARIANCE", col("amount")), ROWS));
        assertEquals(1.0, aggregate(fn("STDDEV", col("amount")), ROWS));
        // The second CONCAT argument is the separator. Without it, values are joined by a comma
        // with no space.
        assertEquals("a; b; c; d", aggregate(fn("CONCAT", col("name"), lit(LiteralType.STRING, "; ")), ROWS));
        assertEquals("a,b,c,d", aggregate(fn("CONCAT", col("name")), ROWS));
        // FIRST and LAST follow accumulation order.
        assertEquals(1, aggregate(fn("FIRST", col("amount")), ROWS));
        assertEquals(3, aggregate(fn("LAST", col("amount")), ROWS));
    }

    @Test
    void refusesAStarArgumentOutsideCount() {
        // Only COUNT accepts '*'; MAX rejects it with this message.
        MetadataException e = assertThrows(MetadataException.class, () -> aggregate(fn("MAX", col("*")), ROWS));
        assertEquals("Aggregate function MAX cannot contain '*' argument", e.getMessage());
        // An aggregate with no argument fails with IllegalStateException rather than
        // MetadataException.
        assertThrows(IllegalStateException.class, () -> aggregate(fn("SUM"), ROWS));
    }

    @Test
    void aggregatesOverNoValuesAndMixedNumbers() throws Exception {
        RowValue nulls = row(9, null, null);
        // Over a single null amount, COUNT(amount) is 0 but COUNT(*) still counts the row, and SUM
        // gives null rather than 0.
        assertEquals(0L, aggregate(fn("COUNT", col("amount")), nulls));
        assertEquals(1L, aggregate(fn("COUNT", col("*")), nulls));
        assertNull(aggregate(fn("SUM", col("amount")), nulls));
        // With no rows at all, MIN returns null.
        assertNull(aggregate(fn("MIN", col("amount"))));
        // Variance of a single value yields null.
        assertNull(aggregate(fn("VARIANCE", col("amount")), ROWS[0]));
        // Integer 1 plus Double 2.5 gives Double 3.5, so mixed numbers widen to floating point.
        assertEquals(3.5, aggregate(fn("SUM", col("amount")), row(1, 1, "a"), row(2, 2.5, "b")));
        // MAX also compares strings, and "d" is the greatest name.
        assertEquals("d", aggregate(fn("MAX", col("name")), ROWS));
        // An unknown column raises ClientRuntimeException, while a text column under SUM raises
        // MetadataException.
        assertThrows(ClientRuntimeException.class, () -> aggregate(fn("SUM", col("missing")), ROWS));
        assertThrows(MetadataException.class, () -> aggregate(fn("SUM", col("name")), ROWS));
    }

    @Test
    void aFilteredCountLeavesOutRejectedRowsAndARunningValueGrows() throws Exception {
        // The second argument of accumulate says whether the row passed a filter, and this
        // filtered count adds only the rows that passed.
        AggregateExpression filtered = new AggregateExpression(fn(AggregateNames.COUNT_ALL_FILTERED, col("*")), null);
        AggregateExpression sum = new AggregateExpression(fn("SUM", col("amount")), null);
        EvalContext ctx = new EvalContext();
        filtered.prepare(ctx);
        sum.prepare(ctx);
        for (RowValue r : ROWS) {
            ctx.setRow(r);
            // Rejects the row whose amount is null, so 3 of the 4 rows are counted.
            filtered.accumulate(ctx, r.get(1) != null);
        }
        assertEquals(3L, filtered.finish(ctx).getValue());
        ctx.setRow(ROWS[0]);
        // sum was never accumulated, yet each evaluate adds the current row and returns the total
        // so far: 1, then 1 + 2 = 3, as Long.
        assertEquals(1L, sum.evaluate(ctx).getValue());
        ctx.setRow(ROWS[1]);
        assertEquals(3L, sum.evaluate(ctx).getValue());
    }

    @Test
    void log() throws Exception {
        // With two arguments, the first is taken in the base of the second, so log base 10 of 100
        // is 2. With one argument, LOG gives the natural logarithm.
        assertEquals(2.0, (Double) call("LOG", col("x"), lit(LiteralType.NUMBER, "10")), 1e-12);
        assertEquals(Math.log(100), (Double) call("log", col("x")), 1e-12);
        // The logarithm of 0 yields null rather than an infinity or an error, and a call with no
        // arguments is a metadata error.
        assertNull(call("LOG", lit(LiteralType.NUMBER, "0")));
        assertThrows(MetadataException.class, () -> call("LOG"));
    }

    @Test
    void greatest() throws Exception {
        // Called directly on already evaluated arguments, GREATEST returns the largest, here 7.
        assertEquals(7, new GreatestFunction().evaluate(new EvalContext(), new Object[] { 3, 7, 5 }));
        assertEquals(100, call("GREATEST", lit(LiteralType.NUMBER, "3"), col("x"), lit(LiteralType.NUMBER, "5")));
        // A null in either position makes the result null.
        assertNull(call("GREATEST", lit(LiteralType.NUMBER, "1"), lit(LiteralType.NUMBER, null)));
        assertNull(call("GREATEST", lit(LiteralType.NUMBER, null), lit(LiteralType.NUMBER, "1")));
        // Strings are compared as text.
        assertEquals("b", call("GREATEST", lit(LiteralType.STRING, "a"), lit(LiteralType.STRING, "b")));
    }

    @Test
    void locate() throws Exception {
        LocateFunction locate = new LocateFunction();
        EvalContext ctx = new EvalContext();
        // LOCATE(needle, haystack) counts from 1 and returns 0 when the needle is absent. The
        // optional third argument is the start position, so searching "banana" for "a" from 3
        // finds the a at 4.
        assertEquals(2, locate.evaluate(ctx, new Object[] { "b", "abc" }));
        assertEquals(0, locate.evaluate(ctx, new Object[] { "z", "abc" }));
        assertEquals(4, locate.evaluate(ctx, new Object[] { "a", "banana", 3 }));
        // A null argument gives null, and fewer than two arguments throws.
        assertNull(locate.evaluate(ctx, new Object[] { null, "abc" }));
        assertThrows(MetadataException.class, () -> locate.evaluate(ctx, new Object[] { "a" }));
    }

    @Test
    void quarter() throws Exception {
        // A date string in month 5 falls in quarter 2.
        assertEquals(2, call("QUARTER", lit(LiteralType.STRING, "2024-05-10")));
        QuarterFunction quarter = new QuarterFunction();
        EvalContext ctx = new EvalContext();
        // Accepts SQL Date, Timestamp, date-time strings and LocalDateTime. The last second of
        // month 3 is still quarter 1, and the first instant of month 4 is quarter 2.
        assertEquals(1, quarter.evaluate(ctx, new Object[] { java.sql.Date.valueOf("2024-01-01") }));
        assertEquals(1, quarter.evaluate(ctx, new Object[] { Timestamp.valueOf("2024-03-31 23:59:59") }));
        assertEquals(2, quarter.evaluate(ctx, new Object[] { "2024-04-01 00:00:00" }));
        assertEquals(4, quarter.evaluate(ctx, new Object[] { LocalDateTime.of(2024, 12, 31, 12, 0) }));
        assertNull(quarter.evaluate(ctx, new Object[] { null }));
        // Text that is not in a date format throws MetadataException.
        assertThrows(MetadataException.class, () -> quarter.evaluate(ctx, new Object[] { "May 2024" }));
    }

    @Test
    void sysDateTime() throws Exception {
        long before = System.currentTimeMillis();
        // The Timestamp must fall between the two clock readings taken around the call.
        Timestamp now = (Timestamp) call("SYSDATETIME");
        assertTrue(now.getTime() >= before && now.getTime() <= System.currentTimeMillis());
        // SYSDATETIME takes no arguments, and an unknown function name is also a metadata error.
        assertThrows(MetadataException.class, () -> call("SYSDATETIME", col("x")));
        assertThrows(MetadataException.class, () -> call("NO_SUCH_FUNCTION"));
    }

    @Test
    void dropsDuplicateRowsByKey() {
        // The handler remembers each key it lets through. A later row with a seen key comes back
        // as SpecialRows.SKIPPED, and any other row comes back as itself.
        ResettableHandler filter = new ResettableHandler();
        QueryContext ctx = new QueryContext();
        assertSame(ROWS[0], filter.filterDuplicate(ROWS[0], ctx));
        // Has the same id 1 as the first row with different other values, so it is a duplicate by
        // key alone.
        RowValue sameId = row(1, 99, "z");
        assertSame(SpecialRows.SKIPPED, filter.filterDuplicate(sameId, ctx));
        assertSame(ROWS[1], filter.filterDuplicate(ROWS[1], ctx));
        // After this onEvent call the same row passes again, so the key seen earlier has been
        // forgotten.
        filter.onEvent(1, true, ctx);
        assertSame(sameId, filter.filterDuplicate(sameId, ctx));
    }

    @Test
    void withoutAKeyTheWholeRowIsTheKey() {
        ResettableHandler filter = new ResettableHandler();
        QueryContext ctx = new QueryContext();
        // With no key columns, rows that differ in any value are distinct, and a new row equal in
        // every value to a is skipped.
        RowValue a = new RowValue(COLUMNS, new Object[] { 1, 2, "x" }, null);
        RowValue b = new RowValue(COLUMNS, new Object[] { 1, 3, "x" }, null);
        assertSame(a, filter.filterDuplicate(a, ctx));
        assertSame(b, filter.filterDuplicate(b, ctx));
        assertSame(SpecialRows.SKIPPED, filter.filterDuplicate(new RowValue(COLUMNS, new Object[] { 1, 2, "x" }, null), ctx));
        // A row with no values is not treated as a duplicate, even when it is passed twice.
        RowValue nullRow = new RowValue(COLUMNS, null, null);
        assertSame(nullRow, filter.filterDuplicate(nullRow, ctx));
        assertSame(nullRow, filter.filterDuplicate(nullRow, ctx));
        // A key that names a column the row lacks does not throw, and the row passes.
        RowValue badKey = new RowValue(COLUMNS, new Object[] { 7, 7, "y" }, new String[] { "nope" });
        assertSame(badKey, filter.filterDuplicate(badKey, ctx));
    }

    static ValueNode node(Object value) {
        // The second argument flags a null value.
        return new ValueNode(value, value == null);
    }

    @Test
    void keepsASortedDistinctNodeSet() {
        OrderedNodeSet set = new OrderedNodeSet(4, new QueryContext());
        assertTrue(set.add(node(10)));
        assertTrue(set.add(node(2)));
        // In this set, Integer 10 and Long 10 count as the same node, so the add returns false.
        assertFalse(set.add(node(10L)));
        assertTrue(set.add(node("*")));
        // Keys come out sorted, with the wildcard "*" first and then the numbers in ascending
        // order.
        assertEquals(Arrays.asList("*", 2, 10), set.keySet().stream().map(SortableNode::getDefault).toList());
        assertTrue(set.isFirstWildcard());
        // The wildcard leads, but the set holds other nodes too, and isSingleWildcard is false.
        assertFalse(set.isSingleWildcard());
    }

    @Test
    void aVarcharSetKeepsWhatItLooksUp() {
        OrderedNodeSet set = new OrderedNodeSet(12, new QueryContext());
        assertTrue(set.add(node("Smith")));
        // In this set, strings match regardless of case, so "SMITH" duplicates "Smith", and
        // numbers are found by their text, so 10 is matched by "10".
        assertFalse(set.add(node("SMITH")));
        assertTrue(set.add(node(10)));
        assertTrue(set.add(node(9)));
        assertTrue(set.contains(node("10")));
        assertTrue(set.contains(node("smith")));
        // Smith, 10 and 9 make three entries.
        assertEquals(3, set.size());
    }

    @Test
    void formatsATimestampForOutput() throws Exception {
        TimestampValueCast cast = new TimestampValueCast();
        AlterOptions settings = new AlterOptions();
        settings.timeZone = "UTC";
        Timestamp t = Timestamp.from(Instant.parse("2024-01-02T03:04:05.678Z"));
        // With no format set and zone UTC, output is ISO style with milliseconds and a +00:00
        // offset.
        assertEquals("2024-01-02T03:04:05.678+00:00", cast.formatValue(t, settings));
        settings.timeZone = "Asia/Kolkata";
        // In this pattern ff gives two fractional digits, so 678 ms prints as 67 (truncated, not
        // rounded), and zz gives a compact +0530. The zone shifts 03:04 to 08:34.
        settings.timestampFormat = "yyyy-MM-dd HH:mm:ss.ff zz";
        // A DateTimeValue that wraps the timestamp is formatted the same way as the Timestamp
        // itself.
        assertEquals("2024-01-02 08:34:05.67 +0530", cast.formatValue(new DateTimeValue(t), settings));
        // A LocalDateTime ignores both the zone and the pattern and prints in ISO form.
        assertEquals("2024-01-02T03:04:05", cast.formatValue(LocalDateTime.of(2024, 1, 2, 3, 4, 5), settings));
        assertNull(cast.formatValue(null, settings));
        // Null gives null, and a plain string is refused.
        assertThrows(MetadataException.class, () -> cast.formatValue("2024-01-02", settings));
    }
}
