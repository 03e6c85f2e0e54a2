package AltaVia;

/**
 * What the rewrite rules of one statement share: the numbers of the table names they make up.
 */
public class RewriteContext {

    private int tableNumber;

    /** The next number for a made-up table name, from 1 on. */
    public int nextTableNumber() {
        return ++tableNumber;
    }
}
