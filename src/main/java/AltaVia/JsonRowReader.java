package AltaVia;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the elements of a JSON document at a path (such as "/json/value") as rows: each element's members, its
 * nested objects flattened to dotted names ("description.userlocalizedlabel.label"), with the document's
 * top-level values (such as "@odata.nextLink") beside them; a member whose full path is mapped ("/json/value/x")
 * also goes under the name it is mapped to. The handler gets each row as the writer's current row.
 */
public class JsonRowReader {
	private final MetadataTableWriter writer;
	private String rowPath = "/json/value";
	private JsonRecordHandler handler;
	private Map<String, String> mappings;

	public JsonRowReader(MetadataTableWriter writer) {
		this.writer = writer;
	}

	public void setRowPath(String rowPath) {
		this.rowPath = rowPath;
	}

	/** Maps full member paths to the names they also go under. */
	protected void setPathMappings(Map<String, String> mappings) {
		this.mappings = mappings;
	}

	public void setHandler(JsonRecordHandler handler) {
		this.handler = handler;
	}

	public void parse(String text) throws MetadataException {
		Object document = read(text);
		for (Object item : items(document, rowPath)) {
			ColumnProperties row = writer.startRecord();
			if (document instanceof Map)
				flatten((Map<?, ?>) document, "", null, null, row);
			if (item instanceof Map)
				flatten((Map<?, ?>) item, "", rowPath, mappings, row);
			handler.onRecord(writer);
		}
	}

	/** The JSON text as Java values (see JsonWriter.read); malformed text is a MetadataException. */
	static Object read(String text) throws MetadataException {
		try {
			return JsonWriter.read(text);
		} catch (JoseException e) {
			throw new MetadataException("JSON", "The response is not valid JSON: " + e.getMessage(), e);
		}
	}

	/** The elements of the array at path ("/json" is the document, "/json/value" its member "value"); none when there is no array. */
	static List<?> items(Object document, String path) {
		Object node = at(document, path);
		return node instanceof List ? (List<?>) node : Collections.emptyList();
	}

	/** The value at path ("/json" is the document, "/json/error/message" its member error's member message), or null. */
	static Object at(Object document, String path) {
		Object node = document;
		for (String step : path.split("/")) {
			if (!step.isEmpty() && !step.equals("json"))
				node = node instanceof Map ? ((Map<?, ?>) node).get(step) : null;
		}
		return node;
	}

	/**
	 * Puts the scalar members of object into out under prefix + their name, nested objects as "name.member";
	 * arrays are left out. A member whose path (path + "/" + name) aliases names is put under that name too.
	 */
	static void flatten(Map<?, ?> object, String prefix, String path, Map<String, String> aliases, ColumnProperties out) {
		for (Map.Entry<?, ?> member : object.entrySet()) {
			String name = String.valueOf(member.getKey());
			Object value = member.getValue();
			String memberPath = path == null ? null : path + "/" + name;
			if (value instanceof Map) {
				flatten((Map<?, ?>) value, prefix + name + ".", memberPath, aliases, out);
			} else if (!(value instanceof List)) {
				String text = value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
				out.set(prefix + name, text);
				String alias = aliases == null || memberPath == null ? null : aliases.get(memberPath);
				if (alias != null)
					out.set(alias, text);
			}
		}
	}
}
