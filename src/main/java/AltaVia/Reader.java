package AltaVia;

import java.util.List;

/**
 * A cursor over the rows of a temporary table of the session (Session.openReader), for the entity writers: next
 * moves to the next row, getRow gives the row it is on.
 */
public class Reader {
    private final List<ColumnProperties> rows;
    private int position = -1;

    Reader(List<ColumnProperties> rows) {
        this.rows = rows;
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() {
        if (position < rows.size())
            position++;
        return position < rows.size();
    }

    /** The row the cursor is on, or null before the first and after the last. */
    public ColumnProperties getRow() {
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }
}
