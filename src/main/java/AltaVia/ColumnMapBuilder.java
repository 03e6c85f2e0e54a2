package AltaVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * Maps the column names a statement writes (in any case) to the table's names for them.
 */
public final class ColumnMapBuilder {
	private ColumnMapBuilder() {
	}

	public static Map<String, String> build(Connection2 connection, EntityMetadata container, TableName table, TableSchema schema)
			throws MetadataException {
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (ColumnInfo column : schema.getColumns())
			map.put(column.getName(), column.getName());
		return map;
	}
}
