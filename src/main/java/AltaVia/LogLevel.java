package AltaVia;

/**
 * Enumeration for Log levels supported.
 */
public enum LogLevel
{
    /**
     * No log messages.
     */
    None,

    /**
     * Only fatal errors.
     */
    Fatal,

    /**
     * All messages
     */
    All
}
