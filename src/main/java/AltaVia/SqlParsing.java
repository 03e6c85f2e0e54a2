package AltaVia;

/**
 * Steps of reading SQL text that several statements share.
 */
public final class SqlParsing {
    private SqlParsing() {
    }

    /**
     * Consumes a table name, plain or quoted (in quoteChar or another SQL quote), with its qualifiers: a, `a`, a.b.
     */
    public static void skipIdentifier(SqlTokenizer tokens, char quoteChar) throws MetadataException {
        do {
            SqlToken name = tokens.next();
            if (name.kind != SqlToken.WORD && name.kind != SqlToken.QUOTED) {
                throw tokens.createError(Messages.format("Expected a name quoted in {0} but found {1}.", String.valueOf(quoteChar), name.text));
            }
        } while (tokens.peek().is(".") && tokens.next() != null);
    }
}
