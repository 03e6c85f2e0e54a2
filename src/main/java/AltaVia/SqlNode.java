package AltaVia;

/**
 * Root of the parsed SQL nodes that a query text is built from and that the dialects render.
 */
public abstract class SqlNode {

    /** The value of a literal node; null when the node is not a literal. */
    public LiteralValue getValue() {
        return null;
    }

    public boolean isLiteral() {
        return getValue() != null;
    }
}
