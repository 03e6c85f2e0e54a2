package AltaVia;

/**
 * Accepts every table, or only stored tables (not derived ones).
 */
class DefaultTableFilter implements TableFilter {

    private final boolean storedOnly;

    DefaultTableFilter(boolean storedOnly) {
        this.storedOnly = storedOnly;
    }

    @Override
    public boolean accept(TableName table) {
        return !storedOnly || table.isTable();
    }
}
