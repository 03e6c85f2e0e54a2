package AltaVia;

/**
 * A hook the metadata readers hand each table, view or column row to before they write it.
 */
public interface ColumnPostProcessor {
	void process(MetadataTableWriter writer, ColumnProperties row) throws MetadataException;
}
