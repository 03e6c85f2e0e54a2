package AltaVia;

/**
 * What a query is parsed with: the settings of the connection it runs on.
 */
public class ParserContext {

    private final ConnectionSettings settings;

    public ParserContext(ConnectionSettings settings) {
        this.settings = settings;
    }

}
