/*
 * Runs rsb scripts and templates through ScriptReader, FormatTemplateParser, FormatterLoader,
 * AccessRestriction and ResourceSource against one RequestContext per test. Results are read back
 * from the output row, named items, the pushed list, or written output. The context's row handler
 * copies every pushed row into pushed. run wraps a body in an rsb:script root and routes errors to
 * the errors stream. Access tests set the current request through the static RequestSegments.set,
 * so clearRequest resets it after each test. Tests that need script files write them into the
 * per-test dir.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The script engine (built-in scripts, [formatters], rsb:setm/else/setc/restrict, loading by name, sub-scripts). */
class ScriptEngineTest {

    @TempDir
    Path dir;

    private final List<DataRow> pushed = new ArrayList<DataRow>();
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    /**
     * Each pushed row is copied on arrival, so later changes to the same row object do not alter
     * entries already in pushed.
     */
    private final RequestContext context = new RequestContext((c, row) -> pushed.add(DataRow.copyOf(row, false)), null);

    @AfterEach
    void clearRequest() {
        // Keeps the user and role of one test's request from being seen by the next test.
        RequestSegments.set(null);
    }

    /** Parses and runs a script body (inside rsb:script) in the test's context. */
    private void run(String body) throws MetadataException {
        // Failures are also written as text to errors, which refusesBadSetCodes compares.
        context.setErrorOutput(errors);
        ScriptReader reader = new ScriptReader("test.rsb");
        // Every call loads under the same name, test.rsb, and caching is turned off for it.
        reader.cacheEnabled = false;
        reader.load(null, "test.rsb", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + body + "</rsb:script>", null, null);
        reader.run(context);
    }

    private String out(String name) {
        // rsb:setm without an item attribute writes here.
        return context.getOutputRow().getAttribute(name);
    }

    @Test
    void looksUpTheDynamics365BuiltInScriptsAndViews() throws Exception {
        ScriptRegistry registry = ScriptRegistry.getDynamics365();
        assertTrue(registry.getScript("sys_tables.rsd").startsWith("<rsb:script"));
        // The registry holds 30 scripts and 8 views. A name it does not support, Foo, gives a
        // registry whose lookups return null.
        assertEquals(30, registry.getScriptNames().length);
        assertEquals(8, registry.getViews().size());
        assertTrue(ScriptRegistry.isSupported("dynamics365"));
        assertNull(ScriptRegistry.load("Foo").getScript("sys_tables.rsd"));
        // Script lookup ignores case, and getDatabaseScript reaches the same text through a
        // set/script path.
        assertEquals(registry.getScript("SYS_TABLES.RSD"), ScriptUtil.getDatabaseScript(context, "Dynamics365/sys_tables.rsd"));
    }

    @Test
    void evaluatesFormattedStrings() throws Exception {
        // A bare [name] reads the current row, and [_input.city] reads the named item.
        context.getCurrentRow().setAttribute("name", "bob");
        context.getItem("_input").setAttribute("city", "Oslo");
        assertEquals("Hello BOB!", new FormatTemplateParser("Hello [name | toupper]!", null).evaluate(context));
        // A bracketed static Java call is evaluated as well, Integer.parseInt('42') giving 42.
        assertEquals("Oslo/42", new FormatTemplateParser("[_input.city]/[java.lang.Integer.parseInt('42')]", null).evaluate(context));
        // A backslash escapes an opening bracket, and a trailing backslash with nothing after it
        // is kept as is.
        assertEquals("a[b", new FormatTemplateParser("a\\[b", null).evaluate(context));
        assertEquals("a\\", new FormatTemplateParser("a\\", null).evaluate(context));
        assertFalse(new FormatTemplateParser("plain", null).isFormatted());
        // With true as the third argument, parse appends more template text, so Hello plus the
        // later part evaluates as one template.
        FormatTemplateParser pending = new FormatTemplateParser("Hello ", null, true);
        pending.parse("[name | toupper]!");
        assertEquals("Hello BOB!", pending.evaluate(context));
        // Text with no formatter evaluates without needing a context.
        assertEquals("plain", new FormatTemplateParser("plain", null, true).evaluate(null));
    }

    @Test
    void refusesMalformedOrUnknownFormatters() throws Exception {
        // An unclosed bracket fails in the constructor, before any evaluation, and the message
        // repeats the whole text.
        FormatException e = assertThrows(FormatException.class, () -> new FormatTemplateParser("x [y", null));
        assertEquals("Malformed formatter. Evaluating x [y", e.getMessage());
        assertThrows(FormatException.class, () -> new FormatTemplateParser("[]", null));
        // [a] parses, but evaluating it with a null context fails.
        assertThrows(FormatException.class, () -> new FormatTemplateParser("[a] ", null).evaluate(null));
        // An unknown formatter is a MetadataException rather than a FormatException, and it only
        // surfaces on evaluate.
        MetadataException unknown = assertThrows(MetadataException.class,
                () -> new FormatTemplateParser("[name | nope]", null).evaluate(context));
        assertEquals("The formatter 'nope' could not be found.", unknown.getMessage());
    }

    @Test
    void setsManyAttributesWithSetm() throws Exception {
        context.getInputRow().setAttribute("who", "ann");
        context.prepare();
        // Each setm line is name = value: a bare value, a double-quoted string, a triple-quoted
        // value spanning lines, or text with formatters. item and ns send the second setm's names
        // to the extra item with an x: prefix.
        run("<rsb:setm>a = 1\nb = \"two\"\nc = '''x\ny'''\ngreet = hi [who | toupper]</rsb:setm>"
                + "<rsb:setm item=\"extra\" ns=\"x\">d = 4</rsb:setm>");
        assertEquals("1", out("a"));
        assertEquals("two", out("b"));
        assertEquals("x\ny", out("c"));
        assertEquals("hi ANN", out("greet"));
        assertEquals("4", context.getItem("extra").getAttribute("x:d"));
    }

    @Test
    void refusesBadSetCodes() throws Exception {
        ScriptException e = assertThrows(ScriptException.class, () -> run("<rsb:setm>a = 1\njunk</rsb:setm>"));
        assertEquals("Invalid set code: \"junk\". (line 1)", e.getMessage());
        assertEquals("[rsb:setm] " + e.getMessage() + "\n", errors.toString(StandardCharsets.UTF_8));
        e = assertThrows(ScriptException.class, () -> run("<rsb:setm bad=\"1\">a = 1</rsb:setm>"));
        assertTrue(e.getMessage().startsWith("Unknown attribute \"bad\"."));
        e = assertThrows(ScriptException.class, () -> run("<rsb:nope op=\"x\"/>"));
        assertTrue(e.getMessage().startsWith("The keyword rsb:nope is not supported."));
    }

    @Test
    void runsElseWhenRestrictRefusesAndSetsTheSchemaWithSetc() throws Exception {
        // The fourth argument is the user and the fifth the role. bob as user fails role admin, so
        // the else branch runs.
        RequestSegments.set(new RequestSegment("GET", "/api/x.rsb", "/api", "bob", "user"));
        run("<rsb:restrict role=\"admin\"><rsb:setm>path = admin</rsb:setm><rsb:else><rsb:setm>path = other</rsb:setm></rsb:else></rsb:restrict>"
                + "<rsb:setc>Sales</rsb:setc>");
        assertEquals("other", out("path"));
        assertEquals("Sales", context.state.schema);

        RequestSegments.set(new RequestSegment("GET", "/api/x.rsb", "/api", "bob", "admin"));
        run("<rsb:restrict role=\"admin\"><rsb:setm>path = admin</rsb:setm><rsb:else><rsb:setm>path = other</rsb:setm></rsb:else></rsb:restrict>"
                + "<rsb:setc schema=\"HR\"/>");
        assertEquals("admin", out("path"));
        assertEquals("HR", context.state.schema);
    }

    @Test
    void refusesMisplacedElse() {
        ScriptException e = assertThrows(ScriptException.class, () -> run("<rsb:else/>"));
        assertTrue(e.getMessage().startsWith("rsb:else can not be used here."));
        // Inside a restrict, an else that carries any attribute is refused.
        e = assertThrows(ScriptException.class, () -> run("<rsb:restrict user=\"x\"><rsb:setm>a=1</rsb:setm><rsb:else a=\"1\"/></rsb:restrict>"));
        assertTrue(e.getMessage().startsWith("rsb:else should not have any attributes."));
    }

    @Test
    void restrictsByRoleUserAndMethod() throws Exception {
        RequestSegments.set(new RequestSegment("GET", "/api/x.rsb", "/api", "bob", "admin"));
        // Role and method must both match. A passing restrict also records the user under the
        // empty session key.
        run("<rsb:restrict role=\"admin\" method=\"GET\"/><rsb:setm>ran = yes</rsb:setm>");
        assertEquals("yes", out("ran"));
        assertEquals("bob", context.sessions.get("").userName);

        RequestSegment post = new RequestSegment("POST", "/api/x.rsb", "/api", "bob", "admin");
        RequestSegments.set(post);
        // The method list is comma separated, and POST is not in it.
        assertThrows(ScriptException.class, () -> run("<rsb:restrict role=\"admin\" method=\"GET, PUT\"/>"));

        RequestSegments.set(new RequestSegment("GET", "/api/x.rsb", "/api", "ann"));
        // A user list passes ann by name even though her request has no role.
        run("<rsb:restrict user=\"bob, ann\"/>");
    }

    @Test
    void answers401ToAnonymousAnd403ToRefusedUsers() throws Exception {
        // An empty user name counts as anonymous.
        RequestSegment anonymous = new RequestSegment("GET", "/api/x.rsb", "/api", "");
        RequestSegments.set(anonymous);
        // The refusal stops the script, so the following setm never sets ran.
        ScriptException e = assertThrows(ScriptException.class, () -> run("<rsb:restrict role=\"admin\"/><rsb:setm>ran = yes</rsb:setm>"));
        assertTrue(e.getMessage().startsWith("Access denied."));
        assertNull(out("ran"));
        // The anonymous refusal sets 401 on both the response and the _response item and adds a
        // Basic challenge header.
        assertEquals(401, anonymous.getResponse().status);
        assertEquals("401", context.getItem("_response").getAttribute("statuscode"));
        assertEquals("Basic realm=\"Example Service\"", context.getItem("_httpheaders").getAttribute("WWW-Authenticate"));

        RequestSegment refused = new RequestSegment("GET", "/api/x.rsb", "/api", "bob", "user");
        RequestSegments.set(refused);
        // A known user without the role gets 403, and authscheme replaces the challenge scheme.
        assertThrows(ScriptException.class, () -> run("<rsb:restrict role=\"admin\" authscheme=\"Negotiate\"/>"));
        assertEquals(403, refused.getResponse().status);
        assertEquals("Negotiate", context.getItem("_httpheaders").getAttribute("WWW-Authenticate"));
    }

    @Test
    void letsInAMatchingTokenFromTheUrl() throws Exception {
        // A token matches as an @authtoken query value or as an @ path segment, against a
        // comma-separated list. zzz matches none.
        RequestSegments.set(new RequestSegment("GET", "/api/x.rsb?@authtoken=abc", "/api", ""));
        run("<rsb:restrict authtoken=\"abc\"/>");
        RequestSegments.set(new RequestSegment("GET", "/api/@abc/x.rsb", "/api", ""));
        run("<rsb:restrict authtoken=\"abc, def\"/>");
        RequestSegments.set(new RequestSegment("GET", "/api/x.rsb?@authtoken=zzz", "/api", ""));
        assertThrows(ScriptException.class, () -> run("<rsb:restrict authtoken=\"abc\"/>"));
    }

    @Test
    void asksTheAuthorizeOperationWhenTheOwnChecksRefuse() throws Exception {
        // AUTHORIZE names a script consulted when the restrict's own checks refuse. It pushes a
        // row whose allowed value here evaluates to admin-bob, not true, so access stays refused.
        Path authorize = Files.writeString(dir.resolve("authorize.rsb"),
                "<rsb:script xmlns:rsb=\"x\"><rsb:setm>allowed = [requiredrole]-[user]</rsb:setm><rsb:push/></rsb:script>");
        // AUTHORIZE is static, so the finally block resets it and no other test is affected.
        AuthOperations.AUTHORIZE = authorize.toString();
        try {
            RequestSegments.set(new RequestSegment("GET", "/api/x.rsb", "/api", "bob"));
            assertThrows(ScriptException.class, () -> run("<rsb:restrict role=\"admin\"/>"));
            // The file is rewritten, so the next check sees allowed = true and returns the data
            // value through getReturnedData.
            Files.writeString(authorize, "<rsb:script xmlns:rsb=\"x\"><rsb:setm>allowed = true\ndata = [user] ok</rsb:setm><rsb:push/></rsb:script>");
            AccessRestriction restrict = new AccessRestriction(null, "admin", "/api");
            assertTrue(restrict.isAllowed(context));
            assertEquals("bob ok", restrict.getReturnedData());
        } finally {
            AuthOperations.AUTHORIZE = "";
        }
    }

    @Test
    void loadsFormattersOperationsAndFunctionsByName() throws Exception {
        FormatterLoader loader = new FormatterLoader();
        // Formatter names match regardless of case.
        assertTrue(loader.loadFormatter("TOUPPER", context) instanceof ToUpperFormatter);
        // An operation registered as rssbus.myop is found from the name MyOp, and its full Java
        // class name finds it too.
        context.getResolver().register("rssbus.myop", ListViews.class);
        assertTrue(loader.loadOperation("MyOp", context) instanceof ListViews);
        assertTrue(loader.loadOperation(ListViews.class.getName(), context) instanceof ListViews);
        // A static method is resolved by class, name and parameter type names: Math.abs(int) of -7
        // returns 7.
        assertEquals(7, loader.loadFunction("java.lang.Math", "abs", new String[] { "int" }, context).invoke(null, -7));
        assertEquals("The operation 'nope' could not be found.",
                assertThrows(MetadataException.class, () -> loader.loadOperation("nope", context)).getMessage());
        assertEquals("The function 'nope' could not be found.",
                assertThrows(MetadataException.class, () -> loader.loadFunction("java.lang.Math", "nope", null, context)).getMessage());
        // String is a class but not a compiled script, so it is refused.
        assertThrows(MetadataException.class, () -> loader.loadCompiledScript("java.lang.String", context));
    }

    @Test
    void runsASubScriptAndHandsItsRowsToTheParent() throws Exception {
        // The sub-script pushes twice. [name] reads the parent's input row, and [_input.lang] the
        // lang=en query part of the path.
        Files.writeString(dir.resolve("sub.rsb"), "<rsb:script xmlns:rsb=\"x\"><rsb:setm>greeting = Hello [name]\nlang = [_input.lang]</rsb:setm>"
                + "<rsb:push/><rsb:setm>greeting = Bye [name]</rsb:setm><rsb:push/></rsb:script>");
        context.getInputRow().setAttribute("name", "bob");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        context.output = output;
        // Each row the sub-script pushes goes to the parent's handler and is also written to
        // output as name: value lines.
        new ResourceSource(context, dir.resolve("sub.rsb") + "?lang=en").execute(context, false);
        assertEquals(2, pushed.size());
        assertEquals("Hello bob", pushed.get(0).getAttribute("greeting"));
        assertEquals("en", pushed.get(0).getAttribute("lang"));
        assertEquals("Bye bob", pushed.get(1).getAttribute("greeting"));
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("greeting: Hello bob\n"));
        // After the run, the parent's current row holds the last pushed values.
        assertEquals("Bye bob", context.getCurrentRow().getAttribute("greeting"));
    }

    @Test
    void runsProceduresAndTemplates() throws Exception {
        // A name found in context.procedures runs its stored text, with n taken from the query
        // part.
        context.procedures.put("proc.rsb", "<rsb:script xmlns:rsb=\"x\"><rsb:setm>v = [n | toupper]</rsb:setm><rsb:push/></rsb:script>");
        new ResourceSource(context, "proc.rsb?n=abc").execute(context, false);
        assertEquals("ABC", pushed.get(0).getAttribute("v"));

        Files.writeString(dir.resolve("t.txt"), "Hi [name | toupper].");
        context.getInputRow().setAttribute("name", "ann");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        context.output = output;
        new ResourceSource(context, "template://" + dir.resolve("t.txt")).execute(context, true);
        assertEquals("Hi ANN.", output.toString(StandardCharsets.UTF_8));
        // A missing script file is refused when the ResourceSource is built, before any execute.
        assertThrows(ScriptException.class, () -> new ResourceSource(context, new File(dir.toFile(), "none.rsb").getPath()));
    }

    @Test
    void mapsAScriptPathToAPackageAndClassName() throws Exception {
        // Directory segments form a package under rssbus, and the file name with . and - turned
        // into _ forms the class name. ~ is dropped, .. removes the previous segment, a backslash
        // counts as a separator, and a .. above the start leaves just rssbus.
        assertEquals("rssbus.api.v1", ClassNames.getPackageName("~/api/v1/orders.rsb"));
        assertEquals("orders_rsb", ClassNames.getClassName("~/api/v1/orders.rsb"));
        assertEquals("rssbus.b", ClassNames.getPackageName("a\\..\\b\\c-d.rsd"));
        assertEquals("c_d_rsd", ClassNames.getClassName("a/../b/c-d.rsd"));
        assertEquals("rssbus", ClassNames.getPackageName("../x.rsb"));
    }
}
