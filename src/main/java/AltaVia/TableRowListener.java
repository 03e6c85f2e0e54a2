package AltaVia;

/**
 * Takes the tables a table listing finds, one at a time; "name" and "url" name each.
 */
public interface TableRowListener {
	void processRow(ColumnProperties table) throws MetadataException;
}
