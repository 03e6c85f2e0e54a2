package AltaVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table reference: catalog, schema, name, an optional alias and the table's metadata properties.
 */
public class TableName {

    private final String catalog;
    private final String schema;
    private final String name;
    private final String alias;
    private final Map<String, String> properties;
    private final AbstractTableState subquery;

    protected TableName(Builder b) {
        this.catalog = b.catalog;
        this.schema = b.schema;
        this.name = b.name;
        this.alias = b.alias;
        this.properties = new HashMap<String, String>(b.properties);
        this.subquery = b.subquery;
    }

    public static Builder builder(String catalog, String schema, String name) {
        return new Builder(catalog, schema, name);
    }

    /** Starts a builder holding all the parts of the given table. */
    public static Builder builder(TableName table) {
        Builder b = new Builder(table.catalog, table.schema, table.name);
        b.alias = table.alias;
        b.properties.putAll(table.properties);
        b.subquery = table.subquery;
        return b;
    }

    /** A derived table: the given SELECT used as a table. */
    public static TableName fromSelect(AbstractTableState select) {
        Builder b = new Builder(null, null, null);
        b.subquery = select;
        return b.build();
    }

    /**
     * Parses a name such as <code>catalog.schema.table</code>; parts may be quoted with [], "" or ``.
     * The last part is the table, the one before it the schema, the one before that the catalog.
     */
    public static Builder parse(String qualifiedName) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        char close = 0;
        for (int i = 0; i < qualifiedName.length(); i++) {
            char c = qualifiedName.charAt(i);
            if (close != 0) {
                if (c != close) {
                    part.append(c);
                } else if (i + 1 < qualifiedName.length() && qualifiedName.charAt(i + 1) == close) {
                    part.append(c);
                    i++;
                } else {
                    close = 0;
                }
            } else if (c == '[') {
                close = ']';
            } else if (c == '"' || c == '`') {
                close = c;
            } else if (c == '.') {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        int n = parts.size();
        return new Builder(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1));
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean hasAlias() {
        return alias != null && alias.length() > 0;
    }

    /** True when this names a stored table, not a derived (unnamed) one. */
    public boolean isTable() {
        return name != null && name.length() > 0;
    }

    /** True when the table is a SELECT used as a table. */
    public boolean isDerived() {
        return subquery != null;
    }

    /** The SELECT of a derived table, or null. */
    public AbstractTableState getSubquery() {
        return subquery;
    }

    /** A metadata property of the table, such as <code>other:TableHref</code>, or null. */
    public String getProperty(String key) {
        return properties.get(key);
    }

    /** The query that reads the table: the SELECT of a derived table, else SELECT * FROM the table. */
    public String toSql() throws MetadataException {
        return isDerived() ? new TableRenderer().render(new QueryText(subquery)) : "SELECT * FROM " + getFullName();
    }

    /** catalog.schema.name, leaving out the parts that are empty. */
    public String getFullName() {
        return join((char) 0, (char) 0);
    }

    /** catalog.schema.name with each part quoted, the close character doubled inside a part. */
    public String toQuotedString(char open, char close) {
        return join(open, close);
    }

    private String join(char open, char close) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { catalog, schema, name }) {
            if (part == null || part.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            if (open == 0) {
                sb.append(part);
            } else {
                sb.append(open).append(part.replace(String.valueOf(close), String.valueOf(close) + close)).append(close);
            }
        }
        return sb.toString();
    }

    /** Builds a TableName. */
    public static class Builder {
        private String catalog;
        private String schema;
        private String name;
        private String alias;
        private final Map<String, String> properties = new HashMap<String, String>();
        private AbstractTableState subquery;

        private Builder(String catalog, String schema, String name) {
            this.catalog = catalog;
            this.schema = schema;
            this.name = name;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        /** Sets a metadata property, read back through {@link TableName#getProperty}. */
        public Builder setProperty(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public TableName build() {
            return new TableName(this);
        }
    }
}
