package AltaVia;

/**
 * A session that runs queries on the tables it holds (a connection's Session on its temporary tables).
 */
public interface SqlSession {
    /** The rows of a <code>SELECT columns FROM table</code> of the session's tables. */
    ListResultSet executeQuery(String sql) throws MetadataException;
}
