package AltaVia;

/**
 * An index of a table, by name; its columns are read through the metadata provider.
 */
public class IndexEntry {

    private final String name;

    public IndexEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
