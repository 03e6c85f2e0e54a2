package AltaVia;

import java.util.HashSet;

/**
 * Filter node that passes a row only the first time its key is seen.
 */
public abstract class DuplicateFilter extends IntegerValueNode  {

    protected DuplicateFilter(Object condition) {
        super(condition, -99, false);
    }

    /**
     * Filter duplicate rows; null rows are passed through unchanged.
     */
    RowValue filterDuplicate(RowValue currentRow, QueryContext context) {
        // Null rows are neither recorded nor skipped.
        if (currentRow == null || currentRow.isNull()) {
            return currentRow;
        }

        if (seenRows == null) {
            seenRows = new HashSet<Object>();
        }
        RowValue rawRow = currentRow;
        try {
            // If key extraction fails, the key of the unchanged row is used instead.
            rawRow = RowKeyExtractor.extract(currentRow,currentRow.getColumns(), currentRow.getKeyColumns(),context);
        } catch (Exception e) {
        }
        if (seenRows.contains(rawRow.getKey())) {
            // Repeats return the SKIPPED marker rather than null.
            return SpecialRows.SKIPPED;
        } else {
            seenRows.add(rawRow.getKey());
        }
        return currentRow;
    }

    /**
     * Hook to reset implementation state after filter duplication
     */
    protected abstract void resetState();

    public DuplicateFilter copy() {
        DuplicateFilter clone = newInstance();
        clone.generation = generation;
        // The copy shares the same set of seen keys, so keys added through either one affect both.
        clone.seenRows = seenRows;
        return clone;
    }

    /**
     * Return a new instance
     */
    protected abstract DuplicateFilter newInstance();

    public void reset() {
        generation = 0;
        if (seenRows != null) {
            // The set is cleared in place, which also clears it for copies that share it.
            seenRows.clear();
        }
        resetState();
    }

    /**
     * Increments the generation counter.
     */
    public void advance() {
        generation++;
    }

    /**
     * @return the current row generation the node
     */
    public long getGeneration() {
        return generation;
    }

    protected void clearGeneration() {
        generation = 0;
    }

    private long generation = 0;

    /**
     * store the keys of the rows already seen
     */
    private HashSet<Object> seenRows;
}
