package AltaVia;

/**
 * A SqlTokenizer that gives its tokens as Token and makes its errors with error().
 */
public class Tokenizer extends SqlTokenizer {

    public Tokenizer(String sql) {
        super(sql);
    }

    @Override
    public Token peek() throws MetadataException {
        return Token.of(super.peek());
    }

    @Override
    public Token next() throws MetadataException {
        return Token.of(super.next());
    }

    /** An error at the current position of the text. */
    public MetadataException error(String message) {
        return createError(message);
    }
}
