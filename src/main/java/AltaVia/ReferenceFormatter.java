package AltaVia;

/**
 * Writes the reference of an entity that odata.bind takes: the entity set's URL with the record's key, such as
 * /contacts(guid), or (Name='x',Id=1) for several keys.
 */
public final class ReferenceFormatter {
    private ReferenceFormatter() {
    }

    public static String buildReference(String entitySet, ColumnProperties record, TableSchema table, double version) throws MetadataException {
        StringBuilder keys = new StringBuilder();
        int count = 0;
        for (ColumnInfo column : table.getColumns())
            count += column.isKey() ? 1 : 0;
        for (ColumnInfo column : table.getColumns()) {
            if (column.isKey()) {
                keys.append(keys.length() > 0 ? "," : "").append(KeyFormatter.formatKey(column.getProperty("other:internaldatatype"),
                        record.get(column.getName()), version, count > 1 ? column.getName() + "=" : "", false,
                        "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd", "HH:mm:ss", "", true));
            }
        }
        return entitySet + "(" + keys + ")";
    }
}
