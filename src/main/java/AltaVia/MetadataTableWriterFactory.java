package AltaVia;

import java.util.HashMap;

/**
 * Makes the writers that the rows of a response are read into.
 */
public class MetadataTableWriterFactory {
	/** A writer handed no values. */
	public MetadataTableWriter create() {
		return new MetadataTableWriter(new HashMap<String, Object>());
	}
}
