package AltaVia;

/**
 * The connection as the parts that serve it (the system tables, the statements) reach it.
 */
public interface ConnectionContext {

    String getProperty(String name);

    /** The tables, columns and indexes of the connection's database. */
    CachingMetaDataProvider getMetadata();
}
