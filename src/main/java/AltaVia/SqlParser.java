package AltaVia;

/**
 * Parses SQL definitions kept as text.
 */
public final class SqlParser {

    private SqlParser() {
    }

    /** <code>CREATE [UNIQUE] INDEX name ON table (column [ASC|DESC], ...)</code>. */
    public static IndexDefinition parseIndex(SqlTokenizer src) throws MetadataException {
        src.expect("CREATE");
        if (src.peek().is("UNIQUE")) {
            src.next();
        }
        src.expect("INDEX");
        String name = src.next().text;
        src.expect("ON");
        StatementParser.parseTarget(src, null);
        src.expect("(");
        do {
            src.next();
            if (src.peek().is("ASC") || src.peek().is("DESC")) {
                src.next();
            }
        } while (src.next().is(","));
        return new IndexDefinition(name);
    }
}
