package AltaVia;

/**
 * A catalog of a database, as a provider lists it.
 */
public class CatalogInfo {
    private final String name;
    private final String description;

    public CatalogInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
