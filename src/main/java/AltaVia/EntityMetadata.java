package AltaVia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One table of a Dynamics 365 connection as its table listing gives it (Checks.findTable): the attributes of its
 * row, and its columns, listed when asked for.
 */
public class EntityMetadata {
	private final Connection2 connection;
	private final ColumnProperties row;

	EntityMetadata(Connection2 connection, ColumnProperties row) {
		this.connection = connection;
		this.row = row;
	}

	/** An attribute of the table's row, such as "TableName" or "other:supportschangetracking"; null when not set. */
	public String getAttribute(String name) {
		return row.get(name);
	}

	/** The column of that name (in any case), from the table's column listing. */
	public ColumnInfo getColumn(String name) throws MetadataException {
		MetadataTableWriter writer = new MetadataTableWriter(Map.of("connection", connection));
		new Dynamics365Config(writer).fetchEntities();
		for (ColumnProperties column : writer.getRows()) {
			if (StringUtils.equalsIgnoreCase(column.get("TableName"), getAttribute("TableName"))
					&& StringUtils.equalsIgnoreCase(column.get("ColumnName"), name)) {
				List<String> properties = new ArrayList<String>();
				for (String property : column.getNames()) {
					properties.add(property);
					properties.add(column.get(property));
				}
				return new ColumnInfo(0, connection.getCatalog(), connection.getSchema(), column.get("TableName"),
						column.get("ColumnName"), Types.VARCHAR, 0, 0, 0, 0, false, true, true, true,
						StringUtils.parseBoolean(column.get("IsReadOnly"), false), StringUtils.parseBoolean(column.get("IsKey"), false),
						false, column.get("Description"), null, properties);
			}
		}
		throw ExceptionFactory.create("The column [{0}] does not exist in the table [{1}].", name, getAttribute("TableName"));
	}
}
