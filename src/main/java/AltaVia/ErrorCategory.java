package AltaVia;

/**
 * The area an error comes from: the driver core, the SQL text, the data source or the OAuth exchange.
 */
public enum ErrorCategory {
    CORE, SQL, DATA_SOURCE, OAUTH
}
