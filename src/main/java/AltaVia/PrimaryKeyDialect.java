/*
 * Produces SQL primary key clauses and escaped identifiers for a dialect that uses double-quote
 * identifier quoting. primaryKeyClause lists only the auto-increment columns, each escaped by
 * escapeString and then formatted. When no column is flagged, it falls back to the base dialect.
 */
package AltaVia;

/**
 * Builds the primary key clause from the autoincrementing columns.
 */
public class PrimaryKeyDialect extends BaseDialect {

  private static final SqlDialectHelper quoteFormat =
    new SqlDialectHelper("\"%s\"", "?", true, false, true, false, false);

  /**
   * Doubles every occurrence of the end quote's first character. Null or empty text, or an empty
   * quote string, returns s unchanged, and a null quote means double quotes on both sides.
   * Example: a"b becomes a""b.
   */
  @Override
  public String escapeString(String s, String beginQuote, String endQuote) {
    if (StringUtils.isNullOrEmpty(s)) {
      return s;
    }

    if ((beginQuote != null && 0 == beginQuote.length()) ||
        (endQuote != null && 0 == endQuote.length())
       )
    {
      return s;
    }

    if (null == beginQuote || null == endQuote) {
      beginQuote = "\"";
      endQuote = "\"";
    }

    char beginQuoteChar = beginQuote.charAt(0);
    char endQuoteChar = endQuote.charAt(0);

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == endQuoteChar) {
        sb.append(c);
      }
      sb.append(c);
    }
    return sb.toString();
  }

  @Override
  public String primaryKeyClause(ItemList<DataTypeMapping> columns)
      throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (DataTypeMapping column : columns) {
      if (column.autoIncrement) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(quoteIdentifier(column.columnName));
      }
    }

    // Example: with columns id and seq flagged, the result is PRIMARY KEY(<id>, <seq>) ENABLED,
    // where each name has passed through quoteIdentifier.
    if (sb.length() > 0) {
      sb.insert(0, "PRIMARY KEY(");
      sb.append(")");
      sb.append(" ENABLED");
      return sb.toString();
    }
    else {
      return super.primaryKeyClause(columns);
    }
  }

  private String quoteIdentifier(String value) {
    return quoteFormat.format(escapeString(value, "\"", "\""));
  }

}
