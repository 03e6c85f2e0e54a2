package AltaVia;

/**
 * Cuts the key out of a row.
 */
public final class RowKeyExtractor {

    private RowKeyExtractor() {
    }

    /**
     * The row of the key columns' values (so its getKey is the key); the row itself when there are no key columns.
     * @throws MetadataException when a key column is not one of the row's columns.
     */
    public static RowValue extract(RowValue row, String[] columns, String[] keyColumns, QueryContext ctx)
            throws Exception {
        if (keyColumns == null || keyColumns.length == 0) {
            return row;
        }
        Object[] key = new Object[keyColumns.length];
        for (int i = 0; i < keyColumns.length; i++) {
            int index = RowValue.indexOf(columns, keyColumns[i]);
            if (index < 0) {
                throw new MetadataException("Key", Messages.format("The key column {0} is not in the row.", keyColumns[i]));
            }
            key[i] = row.get(index);
        }
        return new RowValue(keyColumns, key, keyColumns);
    }
}
