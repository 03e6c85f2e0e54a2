package AltaVia;

/**
 * A command as the client sent it: the SQL text it carries.
 */
public class CommandRequest {

    private final QueryText source;

    public CommandRequest(String text) {
        this.source = QueryText.of(text);
    }

    public QueryText getSource() {
        return source;
    }
}
