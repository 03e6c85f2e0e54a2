/*
 * An immutable pair of message text and a flag for whether the message is traced. Many of the
 * predefined messages are fragments rather than whole sentences: prefixes, separators, quotes and
 * suffixes such as " msec". The fields are final and no method changes them. withText and
 * appendText return new messages that keep the receiver's flag, so a message built from fragments
 * takes its traced state from the first piece. For example,
 * QUERYING_METADATA.appendText("T").appendText(QUOTE.getText()) gives "Querying meta-data of table
 * 'T'" and is traced.
 */
package AltaVia;

public class TraceMessage {


    // Predefined messages

    public static final TraceMessage ALIASES_REMOVED = new TraceMessage("Aliases were removed from the original query", true);
    /**
     * The text ends with a space, so further text can be appended directly.
     */
    public static final TraceMessage COMPOSED_PUSH = new TraceMessage("Composed query to push ", true);
    public static final TraceMessage SEPARATOR_COLON = new TraceMessage(": \n", true);
    public static final TraceMessage RE_ENTER_EXEC = new TraceMessage("(re-entering ExecModel for evaluation) ", true);
    public static final TraceMessage SCHEMA_ONLY_PREFIX = new TraceMessage("(schema only) ", true);
    public static final TraceMessage CONTINUE_PENDING = new TraceMessage("Continue with pending slices", true);
    public static final TraceMessage SQL_COLUMN_PREFIX = new TraceMessage("\t\tSqlColumn: ", true);
    public static final TraceMessage EMPTY_SELECT_EXPANDED = new TraceMessage("Empty SELECT list is expanded implicitly with:\"\n", true);
    public static final TraceMessage EXEC_NEW_QUERY = new TraceMessage("ExecModel is going to execute new query", true);
    /**
     * A false flag creates the message untraced, and isVisible then returns false.
     */
    public static final TraceMessage SLICED_UNITED = new TraceMessage("Executing h-sliced query! Composing united result set with slices", false);
    public static final TraceMessage FIX_UNIQUE_ALIAS = new TraceMessage("FixUniqueAlias normalization was applied to the query.", true);

    public static final TraceMessage NULL_REPLACED = new TraceMessage("Implicitly queried column replaced with NULL constant.", true);
    public static final TraceMessage INIT_SLICE_METADATA = new TraceMessage("Initializing metadata for the slices", true);
    public static final TraceMessage META_QUERY_CONTEXT = new TraceMessage("Look for meta-query context with meta-query evaluation", true);
    public static final TraceMessage MOCKED_PUSHED = new TraceMessage("Part of the mocked query pushed directly to provider: ", true);
    public static final TraceMessage MOCK_EMPTY_SELECT = new TraceMessage("Mocking with nested query having an empty SELECT list.", true);
    public static final TraceMessage NEWLINE = new TraceMessage("\n", true);
    public static final TraceMessage NO_PENDING_SLICES = new TraceMessage("There are no pending slices",true);
    public static final TraceMessage PUSHED_METADATA_REPLACED = new TraceMessage("Pushed query replaced with metadata request:\n\t", false);
    public static final TraceMessage SCHEMA_ONLY_EMPTY =
        new TraceMessage("Pushed query assigned with CCmdBehavior.SCHEMA_ONLY because the empty resultset is expected:\n\t",true);
    public static final TraceMessage PUSH_TOP_RECURSIVE = new TraceMessage("Pushing query to the top IDataAccess recursively", true);
    public static final TraceMessage PUSH_SLICE = new TraceMessage("Pushing slice query to the driver", true);
    /**
     * The text ends with a space. MSEC_SUFFIX holds " msec", which begins with a space.
     */
    public static final TraceMessage EVALUATED_IN = new TraceMessage("Query has been evaluated in ", true);
    public static final TraceMessage MSEC_SUFFIX = new TraceMessage(" msec", true);
    /**
     * The text ends with an opening single quote. QUOTE holds the matching single quote.
     */
    public static final TraceMessage QUERYING_METADATA = new TraceMessage("Querying meta-data of table '", true);
    public static final TraceMessage QUOTE = new TraceMessage("'", true);
    public static final TraceMessage RESOLVING_SUBQUERY = new TraceMessage("Resolving sub-query:\n\t", true);
    public static final TraceMessage RESOLVING_IN_FILTER = new TraceMessage("Resolving sub-query in IN (SELECT ...) filter",false);
    public static final TraceMessage CONSUMED_BY_ALIAS = new TraceMessage("consumed by alias: ", true);
    public static final TraceMessage SHARED_RESULT_SET = new TraceMessage("Shared result set for data source name: ", true);
    public static final TraceMessage INSTANTIATED_ALIAS = new TraceMessage("instantiated for alias: ", true);
    public static final TraceMessage SEMICOLON_SEPARATOR = new TraceMessage("; ", true);
    public static final TraceMessage SLICED_METADATA_REPLACED = new TraceMessage("Sliced pushed query replaced with metadata request", false);
    public static final TraceMessage UNKNOWN_KEY_UNITED = new TraceMessage("Sliced result set will be fully united [unknown key value to group by]", false);

    public static final TraceMessage GROUPED_BY_KEY = new TraceMessage("Sliced result set will be grouped by key value: ",false);
    public static final TraceMessage PARAMS_RESOLVED = new TraceMessage("SQL engine resolved query parameters.", false);
    public static final TraceMessage VERTICAL_SLICE_FAILED = new TraceMessage("Slicing the pushed query vertically did not succeed: ", false);
    public static final TraceMessage VERTICAL_SLICE = new TraceMessage("Slicing the pushed query vertically: ", false);
    public static final TraceMessage EMPTY_FILTER = new TraceMessage("WHERE optimization resulted to the empty filter", true);
    /**
     * The texts of REARRANGED_CRITERIA, OLD_CRITERIA and CLOSE_BRACKET open and close quotes and
     * brackets between them. In that order, with criteria text between them, they read as:
     * rearranged as '<new>' [the old was '<old>'].
     */
    public static final TraceMessage OLD_CRITERIA = new TraceMessage("' [the old was '", true);
    public static final TraceMessage REARRANGED_CRITERIA = new TraceMessage("WHERE optimization rearranged the criteria chunk as: '", true);
    public static final TraceMessage CLOSE_BRACKET = new TraceMessage("']", true);

    /**
     * Text of the trace message.
     */
    private final String text;
    /**
     * Whether the message is traced.
     */
    private final boolean visible;

    /**
     * Creates the message with the given text and visibility.
     */
    public TraceMessage(final String text, final boolean visible) {
        this.text = text;
        this.visible = visible;
    }

    /**
     * Creates a message that is not traced.
     */
    public static TraceMessage untraced(final String text) {
        // Same as calling the constructor with false.
        return new TraceMessage(text, false);
    }

    /**
     * Creates a message that is traced.
     */
    public static TraceMessage traced(final String text) {
        // Same as calling the constructor with true.
        return new TraceMessage(text, true);
    }

    /**
     * Returns the message text.
     *
     * @return the message
     */
    public String getText() {
        return this.text;
    }

    /**
     * Whether the message is traced.
     *
     * @return true if the message is traced
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Replaces the text but keeps the visibility. For example, SLICED_UNITED.withText("x") is
     * still untraced.
     */
    public TraceMessage withText(final String text) {
        return new TraceMessage(text, this.visible);
    }

    /**
     * Concatenates onto the current text and leaves this instance unchanged. For example,
     * EVALUATED_IN.appendText("12").appendText(MSEC_SUFFIX.getText()) gives "Query has been
     * evaluated in 12 msec".
     */
    public TraceMessage appendText(final String text) {
        return new TraceMessage(this.text + text, this.visible);
    }
}
