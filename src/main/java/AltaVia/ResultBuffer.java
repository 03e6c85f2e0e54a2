package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a page of results, kept until the page is read whole and then written out together.
 */
public class ResultBuffer {
	private final List<ColumnProperties> rows = new ArrayList<ColumnProperties>();

	public void add(ColumnProperties row) {
		rows.add(row);
	}

	/** Writes the rows kept to the writer, in order, and empties the buffer. */
	public void flush(MetadataTableWriter writer) {
		for (ColumnProperties row : rows)
			writer.writeRow(row);
		rows.clear();
	}
}
