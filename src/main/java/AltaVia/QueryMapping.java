package AltaVia;

import java.util.List;

/**
 * What a query's result columns come from: the table of each column, in the order of the select list.
 */
public class QueryMapping {
  private final List<TableName> columns;

  public QueryMapping(List<TableName> columns) {
    this.columns = columns;
  }

  /** The table of each result column; an entry is null where a column has none (an expression). */
  public List<TableName> getColumns() {
    return columns;
  }
}
