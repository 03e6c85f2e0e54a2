package AltaVia;

/**
 * How a database writes identifiers: the quote around a name, and whether it stores unquoted names in upper or
 * lower case.
 */
public class SqlDialectHelper {
    private final String quote;
    /** How a name is written: %s between the quotes. */
    private final String quoteFormat;
    private boolean storesUpperCaseIdentifiers;
    private boolean storesLowerCaseIdentifiers;

    /** quote: the identifier quote the driver reports, e.g. " or `. */
    public SqlDialectHelper(String quote) {
        this.quote = quote;
        this.quoteFormat = quote + "%s" + quote;
    }

    /**
     * A dialect that writes names in the format (%s between the quotes) and parameters with the marker; the
     * flags say which parts of its SQL are quoted, and are not read here.
     */
    public SqlDialectHelper(String quoteFormat, String parameterMarker, boolean... flags) {
        this.quote = quoteFormat.substring(0, 1);
        this.quoteFormat = quoteFormat;
    }

    /** The text (already escaped) written in the quote format. */
    public String format(String text) {
        return String.format(quoteFormat, text);
    }

    /** The name in the quotes, a quote in it doubled. */
    public String quoteIdentifier(String name) {
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /** The text as a SQL string literal. */
    public String quoteString(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    public boolean storesUpperCaseIdentifiers() {
        return storesUpperCaseIdentifiers;
    }

    public void setStoresUpperCaseIdentifiers(boolean value) {
        storesUpperCaseIdentifiers = value;
    }

    public boolean storesLowerCaseIdentifiers() {
        return storesLowerCaseIdentifiers;
    }

    public void setStoresLowerCaseIdentifiers(boolean value) {
        storesLowerCaseIdentifiers = value;
    }
}
