package AltaVia;

/**
 * A catalog of a database, as a provider lists it.
 */
public class CatalogInfo {
    public final String name;
    public final String description;

    public CatalogInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
