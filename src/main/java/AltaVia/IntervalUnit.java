package AltaVia;

/**
 * The unit of an <code>INTERVAL n UNIT</code> expression.
 */
public enum IntervalUnit {
    YEAR, MONTH, DAY, HOUR, MINUTE, SECOND
}
