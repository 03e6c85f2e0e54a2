package AltaVia;

/**
 * A column of a table named in a query; <code>*</code> names all of them.
 */
public class ColumnReference extends Expression {

    public ColumnReference(TableName table, String name) {
        super(name, null, false);
        this.table = table;
    }

    /** The column's value in the context's current row. */
    @Override
    public Value evaluate(EvalContext ctx) throws Exception {
        RowValue row = ctx.getRow();
        int index = row == null ? -1 : RowValue.indexOf(row.getColumns(), getColumnName());
        if (index < 0) {
            throw new MetadataException("Column", Messages.format("The column {0} is not in the row.", getColumnName()));
        }
        return new Value(row.get(index));
    }

    @Override
    public Object clone() {
        ColumnReference c = new ColumnReference(table, getName());
        c.copyFrom(this);
        return c;
    }
}
