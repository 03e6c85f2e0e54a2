package AltaVia;

/**
 * How a database writes identifiers: the quote around a name, and whether it stores unquoted names in upper or
 * lower case.
 */
public class SqlDialectHelper {
    private final String quote;
    private boolean storesUpperCaseIdentifiers;
    private boolean storesLowerCaseIdentifiers;

    /** quote: the identifier quote the driver reports, e.g. " or `. */
    public SqlDialectHelper(String quote) {
        this.quote = quote;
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
