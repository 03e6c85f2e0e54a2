package AltaVia;

/**
 * A table of a query as a planner sees it: its name and properties (TableName.getProperty).
 */
public class QueryTable implements TableInfo {
	private final TableName table;

	public QueryTable(TableName table) {
		this.table = table;
	}

	public String getName() {
		return table.getName();
	}

	@Override
	public String getTableName() {
		return table.getName();
	}

	@Override
	public String getId() {
		return table.getName();
	}

	@Override
	public String getAttribute(String name) {
		return table.getProperty(name);
	}
}
