package AltaVia;

/**
 * A session on a database whose tables can be looked up (JdbcProvider).
 */
public interface DatabaseSession {

    /** The tables matching the filters (null matches any catalog or schema). */
    TableDescriptor[] getTables(String catalog, String schema, String table) throws Exception;
}
