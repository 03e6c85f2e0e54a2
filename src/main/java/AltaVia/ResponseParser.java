package AltaVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the rows of a JSON response at its key paths (such as "/json/Ids" and "/json/error"): each element of an
 * array there is a row, as is an object there. An object's members go in as JsonRowReader puts them; a scalar
 * element goes in under the name its key path is mapped to (so {"Ids":["a","b"]} with "/json/Ids" mapped to
 * "accountid" gives two rows of an accountid). Each row is handed to the listener as the writer's current row.
 * When strict, a response that has none of the key paths is an error.
 */
public class ResponseParser extends JsonRowReader {
	private final MetadataTableWriter writer;
	private Map<String, String> mappings;
	private List<String> keyPaths = new ArrayList<String>();
	private WriterListener listener;
	private boolean strict = true;

	public ResponseParser(MetadataTableWriter writer) {
		super(writer);
		this.writer = writer;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	@Override
	public void setPathMappings(Map<String, String> mappings) {
		super.setPathMappings(mappings);
		this.mappings = mappings;
	}

	public void setKeyPaths(ArrayList<String> keyPaths) {
		this.keyPaths = keyPaths;
	}

	public void setHandler(WriterListener listener) {
		this.listener = listener;
	}

	@Override
	public void parse(String text) throws MetadataException {
		Object document = text == null || text.trim().isEmpty() ? null : read(text);
		boolean found = false;
		for (String path : keyPaths) {
			Object node = at(document, path);
			found |= node != null;
			for (Object item : node instanceof List ? (List<?>) node : node == null ? List.of() : List.of(node)) {
				ColumnProperties row = writer.startRecord();
				if (item instanceof Map)
					flatten((Map<?, ?>) item, "", path, mappings, row);
				else if (mappings != null && mappings.get(path) != null)
					row.set(mappings.get(path), item == null ? null : String.valueOf(item));
				listener.addRowFromValue(writer);
			}
		}
		if (strict && !found)
			throw new MetadataException("JSON", "The response has nothing at " + keyPaths + ".");
	}
}
