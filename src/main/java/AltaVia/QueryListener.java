package AltaVia;

/**
 * Told of each query a provider writes for its database, before it is sent.
 */
public interface QueryListener {
    void onQuery(QueryText query);
}
