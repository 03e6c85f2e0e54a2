package AltaVia;

/**
 * A row with its key ("" when it has none).
 */
public class RowEntry {

    final String key;
    final RowValues values;

    public RowEntry(String key, RowValues values) {
        this.key = key;
        this.values = values;
    }
}
