package AltaVia;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Reads the rows of a metadata response as JsonRowReader does, into a writer made of the context's values (the
 * "connection", the "query"), for a MetadataHandler; the mappings name the members the handler reads. When strict,
 * a response without the rows' path is an error.
 */
public class MetadataQuery extends JsonRowReader {
	private String rootPath = "/json/value";
	private boolean strict = true;

	public MetadataQuery(Map<String, ?> values) {
		super(new MetadataTableWriter(values));
	}

	public void setHandler(MetadataHandler handler) {
		setHandler((JsonRecordHandler) handler::handleResult);
	}

	public void setMappings(Hashtable<String, String> mappings) {
		setPathMappings(mappings);
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
		setRowPath(rootPath);
	}

	@Override
	public void parse(String text) throws MetadataException {
		if (strict) {
			Object node = at(read(text), rootPath);
			if (!(node instanceof List))
				throw new MetadataException("JSON", "The response has no rows at " + rootPath + ".");
		}
		super.parse(text);
	}
}
