package AltaVia;

/**
 * What a query is parsed with: the settings of the connection it runs on.
 */
public class ParserContext {

    private final ConnectionSettings settings;

    public ParserContext(ConnectionSettings settings) {
        this.settings = settings;
    }

    /** The connection property of that name, or the default when it is not set. */
    public String getOption(String name, String defaultValue) {
        String value = settings == null ? null : settings.getProperty(name);
        return value == null ? defaultValue : value;
    }
}
