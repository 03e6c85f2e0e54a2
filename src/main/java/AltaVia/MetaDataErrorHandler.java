package AltaVia;

/**
 * Takes the errors a metadata query meets and goes past.
 */
public interface MetaDataErrorHandler {

    void report(int code, String query, String message);
}
