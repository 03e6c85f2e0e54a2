package AltaVia;

/**
 * What a provider hands the parts that work for it: its connection.
 */
public interface ProviderContext {

    Connection2 getConnection();
}
