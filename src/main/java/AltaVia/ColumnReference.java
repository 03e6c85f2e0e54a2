package AltaVia;

/**
 * A column of a table named in a query; <code>*</code> names all of them.
 */
public class ColumnReference extends Expression {

    private final int dataType;
    private final int position;

    public ColumnReference(TableName table, String name) {
        this(table, name, null, java.sql.Types.OTHER, -1);
    }

    /**
     * @param alias the output name given in the query, or null.
     * @param dataType the java.sql.Types code of the column.
     * @param position the position in the select list, -1 when not known.
     */
    public ColumnReference(TableName table, String name, String alias, int dataType, int position) {
        super(name, alias, alias != null);
        this.table = table;
        this.dataType = dataType;
        this.position = position;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public int getPosition() {
        return position;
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
        ColumnReference c = new ColumnReference(table, getName(), null, dataType, position);
        c.copyFrom(this);
        return c;
    }
}
