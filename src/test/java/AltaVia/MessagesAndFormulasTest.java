/*
 * Covers RemotingMessages formatting and rewording, ResourceOverrides localization by category and
 * the MetadataException it builds, and the ceiling, exp, max and string formula functions, called
 * directly and through FormatTemplateParser. It also covers RecordVisitor's reflective dispatch to
 * a listener object and EscapingBuilder's literal escaping. No state is shared between tests.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Message tables and overrides, the formula functions, the reflective listener adapter and SQL literal escaping. */
class MessagesAndFormulasTest {

    @Test
    void looksUpAndFormatsMessages() {
        // Placeholders take the arguments in order, and the int 3306 is written without grouping.
        assertEquals("The parameter 't1' could not be found.", RemotingMessages.format("The parameter '{0}' could not be found.", "t1"));
        assertEquals("Incoming connection request from: 10.0.0.1:3306.",
                RemotingMessages.format("Incoming connection request from: {0}:{1}.", "10.0.0.1", 3306));
        assertEquals("MySQL remoting server starts.", RemotingMessages.format("{0} remoting server starts.", "MySQL"));
        // The lookup may reword a message: "EOF packet expected." comes back as "Expect an EOF
        // packet.".
        assertEquals("Expect an EOF packet.", RemotingMessages.format("EOF packet expected."));
        // With an empty argument array the placeholder stays as "{0}".
        assertEquals("Not in the table {0}.", RemotingMessages.format("Not in the table {0}.", new Object[0]));
        assertEquals("The option 'db' is not supported.", RemotingMessages.messageArgs("The option '{0}' is not supported.", "db").build().message);
    }

    @Test
    void appliesOverriddenMessagesAndErrors() {
        // The override applies only in the default category. Another category, or a message with
        // no override, keeps the text unchanged.
        assertEquals("Table {0} is missing.", ResourceOverrides.instance.localize(MessageSupport.DEFAULT_CATEGORY, "The table '{0}' cannot be found."));
        assertEquals("The table '{0}' cannot be found.", ResourceOverrides.instance.localize("other", "The table '{0}' cannot be found."));
        assertEquals("No current row.", ResourceOverrides.instance.localize(MessageSupport.DEFAULT_CATEGORY, "No current row."));
        // newError formats the overridden text with its arguments, keeps the number as a string
        // status code, and prefixes the category in brackets in the description.
        MetadataException e = ResourceOverrides.newError(ErrorCategory.SQL, 42, "The table '{0}' cannot be found.", "t1");
        assertEquals("Table t1 is missing.", e.getMessage());
        assertEquals("42", e.getStatusCode());
        assertEquals("[SQL] Table t1 is missing.", e.getDescription());
    }

    @Test
    void evaluatesCeilingExpMaxAndStringConversion() throws Exception {
        assertEquals("4", new CeilingFunction().evaluate("3.2", null));
        // Ceiling rounds toward positive infinity, so -3.2 gives -3, and text that is not a number
        // gives "0" with no error.
        assertEquals("-3", new CeilingFunction().evaluate("-3.2", null));
        assertEquals("0", new CeilingFunction().evaluate("abc", null));
        assertEquals("2.718281828459045", new ExpFunction().evaluate(new String[] { "1" }));
        // exp's output matches Java's own double text for Math.E raised to the argument.
        assertEquals(String.valueOf(Math.pow(Math.E, 0.1)), new ExpFunction().evaluate(new String[] { "0.1" }));
        // Values are compared as numbers, not text. As text "7.5" would beat "3" and "10", but the
        // result is "10".
        assertEquals("10", new MaxAggregate().aggregate(new String[] { "3", "10", "7.5" }, null));
        assertEquals("-2.5", new MaxAggregate().aggregate(new String[] { "-7", "-2.5" }, null));
        // A date pattern reformats an ISO date, a digit pattern pads "12" to "0012", and with no
        // arguments the value is trimmed.
        assertEquals("05.03.2024", new StringFunction().evaluate("2024-03-05", new String[] { "dd.MM.yyyy" }));
        assertEquals("0012", new StringFunction().evaluate("12", new String[] { "0000" }));
        assertEquals("abc", new StringFunction().evaluate("  abc ", null));
    }

    @Test
    void formatsDateTimesWithAZoneOrOffset() throws Exception {
        // The UTC time prints as 14:30. The +01:00 value keeps its own date, 05.03.2024.
        assertEquals("05.03.2024 14:30", new StringFunction().evaluate("2024-03-05T14:30:00Z", new String[] { "dd.MM.yyyy HH:mm" }));
        assertEquals("05.03.2024", new StringFunction().evaluate("2024-03-05T14:30:00+01:00", new String[] { "dd.MM.yyyy" }));
    }

    @Test
    void refusesBadFormulaArguments() {
        // exp needs exactly one numeric parameter: none, two or "x" all throw, and the bad value
        // is named in the message.
        assertEquals("You must set one parameter.", assertThrows(MetadataException.class, () -> new ExpFunction().evaluate(new String[0])).getMessage());
        assertThrows(MetadataException.class, () -> new ExpFunction().evaluate(new String[] { "1", "2" }));
        assertEquals("The value 'x' is not a valid number.", assertThrows(MetadataException.class, () -> new ExpFunction().evaluate(new String[] { "x" })).getMessage());
        // "0.0.0" is refused as a number pattern.
        assertThrows(MetadataException.class, () -> new StringFunction().evaluate("12", new String[] { "0.0.0" }));
    }

    @Test
    void runsFormulaFunctionsAsFormatters() throws Exception {
        // A context with a no-op callback. Its current row supplies the attribute values the
        // template reads.
        RequestContext context = new RequestContext((c, row) -> { }, null);
        DataRow row = context.getCurrentRow();
        row.setAttribute("price", "3.2");
        row.setAttribute("prices", "3, 10, 7.5");
        row.setAttribute("day", "2024-03-05");
        row.setAttribute("zero", "0");
        // Each "[attr | function]" passes the row value through the function. 3.2 ceils to 4, "3,
        // 10, 7.5" is split and gives 10, exp of 0 prints "1.0", and the day formats as 2024/03.
        assertEquals("4 10 1.0 2024/03",
                new FormatTemplateParser("[price | ceiling] [prices | max] [zero | exp] [day | string('yyyy/MM')]", null).evaluate(context));
    }

    /**
     * Has both methods RecordVisitor requires. It records each call as text and throws for "fail",
     * so the test can check that the exception reaches the caller.
     */
    public static class Listener {
        final List<String> calls = new ArrayList<String>();

        public void exceptionInfo(String message) throws Exception {
            if (message.equals("fail"))
                throw new IllegalStateException("listener failed");
            calls.add("error " + message);
        }

        public void nextRecordFromTop(String path, int fromTop, String a0, String a1, Map<String, String> properties) {
            calls.add(path + " " + fromTop + " " + a0 + " " + a1 + " " + properties);
        }
    }

    /**
     * Lacks exceptionInfo, so RecordVisitor's constructor refuses it.
     */
    public static class Partial {
        public void nextRecordFromTop(String path, int fromTop, String a0, String a1, Map<String, String> properties) {
        }
    }

    @Test
    void dispatchesListenerCallsToTheTarget() throws Exception {
        Listener target = new Listener();
        RecordVisitor visitor = new RecordVisitor(target);
        visitor.exceptionInfo("bad record");
        visitor.nextRecordFromTop("/a/b", 2, "x", "y", Map.of("k", "v"));
        assertEquals(List.of("error bad record", "/a/b 2 x y {k=v}"), target.calls);
        // The listener's own exception reaches the caller unwrapped, with its type and message
        // intact.
        assertEquals("listener failed", assertThrows(IllegalStateException.class, () -> visitor.exceptionInfo("fail")).getMessage());
        Exception e = assertThrows(Exception.class, () -> new RecordVisitor(new Partial()));
        // The missing method is reported at construction, before any call.
        assertEquals("Visitor method 'exceptionInfo' not defined.", e.getMessage());
    }

    /**
     * A non-public class whose exceptionInfo throws with its argument, so a call that reaches it
     * can be seen.
     */
    static class Hidden {
        public void exceptionInfo(String message) {
            throw new IllegalStateException(message);
        }

        public void nextRecordFromTop(String path, int fromTop, String a0, String a1, Map<String, String> properties) {
        }
    }

    @Test
    void dispatchesToANonPublicTargetOutsideThePackage() throws Exception {
        // the class through a loader of its own is in another package, as a caller's listener is
        URL classes = Hidden.class.getProtectionDomain().getCodeSource().getLocation();
        // The null parent makes the new loader define its own Hidden, apart from this test's copy.
        // The constructor is made accessible because the class is not public.
        Constructor<?> make = new URLClassLoader(new URL[] { classes }, null).loadClass(Hidden.class.getName()).getDeclaredConstructor();
        make.setAccessible(true);
        RecordVisitor visitor = new RecordVisitor(make.newInstance());
        // Dispatch still reaches the method on the non-public class, shown by the thrown message.
        assertEquals("bad record", assertThrows(IllegalStateException.class, () -> visitor.exceptionInfo("bad record")).getMessage());
    }

    @Test
    void escapesSqlStringLiterals() {
        EscapingBuilder builder = new EscapingBuilder();
        // A single quote is doubled. With false a backslash is doubled, with true it stays single,
        // and null gives an empty string.
        assertEquals("O''Brien", builder.escape("O'Brien"));
        assertEquals("a\\\\b", builder.escape("a\\b", false));
        assertEquals("a\\b", builder.escape("a\\b", true));
        assertEquals("", builder.escape(null));
    }
}
