package AltaVia;

/**
 * Writes the parts of a CREATE TABLE statement that differ between databases: the escaping of a name between
 * quotes and the PRIMARY KEY clause of the columns. A database that writes them otherwise overrides them.
 */
public class BaseDialect {

	/** The name with its closing quote doubled, to be written between the quotes. */
	public String escapeString(String s, String beginQuote, String endQuote) {
		return IdentifierEscaper.escape(s, beginQuote, endQuote);
	}

	/** PRIMARY KEY(...) of the key columns in double quotes; empty when no column is a key. */
	public String primaryKeyClause(ItemList<DataTypeMapping> columns) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (DataTypeMapping column : columns) {
			if (column.primaryKey) {
				// A comma goes before every key column but the first, so key columns a and b give
				// "a", "b".
				sb.append(sb.length() > 0 ? ", " : "").append('"').append(escapeString(column.columnName, "\"", "\"")).append('"');
			}
		}
		// With no key column the clause is left out, never written as an empty PRIMARY KEY().
		return sb.length() > 0 ? "PRIMARY KEY(" + sb + ")" : "";
	}
}
