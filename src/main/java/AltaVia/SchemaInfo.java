package AltaVia;

/**
 * A schema of a database, with its catalog, as a provider lists it.
 */
public class SchemaInfo {
    private final String catalog;
    private final String name;
    private final String description;

    public SchemaInfo(String catalog, String name, String description) {
        this.catalog = catalog;
        this.name = name;
        this.description = description;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
