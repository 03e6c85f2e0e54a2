package AltaVia;

/**
 * A stored procedure of a database, as a provider lists it.
 */
public class ProcedureInfo {
    public final TableName procedure;
    public final String description;

    public ProcedureInfo(String catalog, String schema, String name, String description) {
        this.procedure = TableName.builder(catalog, schema, name).build();
        this.description = description;
    }
}
