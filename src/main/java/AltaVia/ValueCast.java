package AltaVia;

/**
 * Formats a value of one column type for output.
 */
interface ValueCast {

    /** The value as output under the settings; null for null. */
    Object formatValue(Object value, AlterOptions settings) throws Exception;
}
