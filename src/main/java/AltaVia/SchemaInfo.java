package AltaVia;

/**
 * A schema of a database, with its catalog, as a provider lists it.
 */
public class SchemaInfo {
    public final String catalog;
    public final String name;
    public final String description;

    public SchemaInfo(String catalog, String name, String description) {
        this.catalog = catalog;
        this.name = name;
        this.description = description;
    }
}
