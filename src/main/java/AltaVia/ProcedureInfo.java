package AltaVia;

/**
 * A stored procedure of a database, as a provider lists it.
 */
public class ProcedureInfo {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String description;

    public ProcedureInfo(String catalog, String schema, String name, String description) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.description = description;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }
}
