package AltaVia;

/**
 * A token of a SQL text: a word, a quoted name, a string or number literal, a symbol, or the end of the text.
 */
public class SqlToken {

    /** Kinds of token. */
    public static final char WORD = 'w', QUOTED = 'q', STRING = 's', NUMBER = 'n', SYMBOL = 'p', END = 'e';

    /** The token's text; a quoted name or a string without its quotes. */
    public final String text;
    /** One of WORD, QUOTED, STRING, NUMBER, SYMBOL, END. */
    public final char kind;
    /** Where the token starts in the text. */
    public final int position;

    SqlToken(String text, char kind, int position) {
        this.text = text;
        this.kind = kind;
        this.position = position;
    }

    /** True for the word or symbol given, in any case. */
    public boolean is(String value) {
        return (kind == WORD || kind == SYMBOL) && text.equalsIgnoreCase(value);
    }

    public boolean isEnd() {
        return kind == END;
    }
}
