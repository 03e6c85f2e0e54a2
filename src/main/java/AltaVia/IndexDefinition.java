package AltaVia;

/**
 * A parsed CREATE INDEX, by the index's name.
 */
public class IndexDefinition {

    private final String name;

    public IndexDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
