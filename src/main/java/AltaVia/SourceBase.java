package AltaVia;

/**
 * Something a pool holds and closes.
 */
public interface SourceBase {
    void close() throws Exception;
}
