package AltaVia;

/**
 * A SqlToken as the Tokenizer gives it: its text is also its <code>value</code>.
 */
public class Token extends SqlToken {

    public final String value;

    private Token(SqlToken token) {
        super(token.text, token.kind, token.position);
        this.value = token.text;
    }

    static Token of(SqlToken token) {
        return token instanceof Token ? (Token) token : new Token(token);
    }
}
