package AltaVia;

/**
 * Chooses the tables of a statement that a visitor works on.
 */
interface TableFilter {

    boolean accept(TableName table);
}
