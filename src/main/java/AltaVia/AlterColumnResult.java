package AltaVia;

/**
 * What altering a table's columns gives back to its callers.
 */
public class AlterColumnResult {
}
