package AltaVia;

/**
 * Splits a SQL text into tokens. Names may be quoted with [], "" or ``; strings with '' (a doubled quote stands for
 * one).
 */
public class SqlTokenizer {

    private final String sql;
    private int pos;
    private SqlToken peeked;

    public SqlTokenizer(String sql) {
        this.sql = sql;
    }

    /** The next token, left in place. */
    public SqlToken peek() throws MetadataException {
        if (peeked == null) {
            peeked = read();
        }
        return peeked;
    }

    /** The next token, consumed. */
    public SqlToken next() throws MetadataException {
        SqlToken t = peek();
        peeked = null;
        return t;
    }

    /** Consumes the next token, which must be the given word or symbol. */
    public SqlToken expect(String value) throws MetadataException {
        SqlToken t = next();
        if (!t.is(value)) {
            throw createError(Messages.format("Expected {0} but found {1}.", value, t.isEnd() ? "the end of the statement" : t.text));
        }
        return t;
    }

    /** Where the text after the tokens consumed starts. */
    public int getPosition() {
        return peeked != null ? peeked.position : pos;
    }

    /** Goes back to a position that getPosition gave, to read the tokens from there again. */
    public void reset(int position) {
        pos = position;
        peeked = null;
    }

    /** The text from the position given up to the next token. */
    public String getText(int start) throws MetadataException {
        return sql.substring(start, peek().position).trim();
    }

    /** An error at the current position of the text. */
    public MetadataException createError(String message) {
        return ExceptionFactory.create(ErrorCategory.SQL, "{0} (at position {1} of the statement)", message, String.valueOf(pos));
    }

    private SqlToken read() throws MetadataException {
        while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) {
            pos++;
        }
        int start = pos;
        if (pos >= sql.length()) {
            return new SqlToken("", SqlToken.END, start);
        }
        char c = sql.charAt(pos);
        if (c == '\'' || c == '"' || c == '`' || c == '[') {
            char close = c == '[' ? ']' : c;
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= sql.length()) {
                    throw createError(Messages.format("The quoted text at position {0} is not closed.", String.valueOf(start)));
                }
                char d = sql.charAt(pos++);
                if (d != close) {
                    sb.append(d);
                } else if (pos < sql.length() && sql.charAt(pos) == close) {
                    sb.append(d);
                    pos++;
                } else {
                    break;
                }
            }
            return new SqlToken(sb.toString(), c == '\'' ? SqlToken.STRING : SqlToken.QUOTED, start);
        }
        if (Character.isDigit(c) || (c == '-' || c == '.') && pos + 1 < sql.length() && Character.isDigit(sql.charAt(pos + 1))) {
            pos++;
            while (pos < sql.length() && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.')) {
                pos++;
            }
            return new SqlToken(sql.substring(start, pos), SqlToken.NUMBER, start);
        }
        if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
            while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || "_@#$".indexOf(sql.charAt(pos)) >= 0)) {
                pos++;
            }
            return new SqlToken(sql.substring(start, pos), SqlToken.WORD, start);
        }
        pos++;
        return new SqlToken(String.valueOf(c), SqlToken.SYMBOL, start);
    }
}
