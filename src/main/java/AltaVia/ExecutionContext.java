package AltaVia;

/**
 * What the statements of one run share: the rows they report as affected.
 */
public class ExecutionContext {

    private int updateCount = -1;

    /** Adds the rows a statement affected (the command names the statement). */
    public void addUpdateCount(int count, String command) {
        updateCount = Math.max(updateCount, 0) + count;
    }

    /** The rows the statements affected; -1 when none reported any. */
    public int getUpdateCount() {
        return updateCount;
    }
}
