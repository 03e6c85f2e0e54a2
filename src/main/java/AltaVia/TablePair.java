package AltaVia;

/**
 * Two tables of a join, first the primary (left) one.
 */
public class TablePair {

    private final TableRef first;
    private final TableRef second;

    public TablePair(TableRef first, TableRef second) {
        this.first = first;
        this.second = second;
    }

    public TableRef getFirst() {
        return first;
    }

    public TableRef getSecond() {
        return second;
    }
}
