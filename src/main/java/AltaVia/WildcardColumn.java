package AltaVia;

/**
 * The <code>*</code> of a select list, or <code>t.*</code> when it names a table.
 */
public class WildcardColumn extends ColumnReference {

    /** An unqualified <code>*</code>. */
    public WildcardColumn() {
        this(null);
    }

    /** All the columns of the given table. */
    public WildcardColumn(TableName table) {
        super(table, "*");
    }

    @Override
    public Object clone() {
        WildcardColumn c = new WildcardColumn(table);
        c.copyFrom(this);
        return c;
    }
}
