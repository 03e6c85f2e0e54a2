package AltaVia;

/**
 * The values of a row a system table lists; its key ("" for none) is not read.
 */
public class RowEntry {

    final RowValues values;

    public RowEntry(String key, RowValues values) {
        this.values = values;
    }
}
