package AltaVia;

import java.sql.Types;

/**
 * A named expression of a query: a column, a function or a value, with its alias and table.
 */
public abstract class Expression extends MappedExpression {

    private final String name;
    private String alias;
    private boolean explicitAlias;
    /** Table the expression belongs to, or null. */
    protected TableName table;

    /**
     * @param name name of the column or function.
     * @param alias output name.
     * @param explicitAlias true when the alias was given in the query, false when it was generated.
     */
    protected Expression(String name, String alias, boolean explicitAlias) {
        this.name = name;
        this.alias = alias;
        this.explicitAlias = explicitAlias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean hasAlias() {
        return explicitAlias;
    }

    public String getColumnName() {
        return name;
    }

    public TableName getTable() {
        return table;
    }

    public String getTableName() {
        return table == null ? null : table.getName();
    }

    /** The alias or name of the table that qualifies the expression, or null when unqualified. */
    public String getQualifier() {
        if (table == null) {
            return null;
        }
        return table.hasAlias() ? table.getAlias() : table.getName();
    }

    /** The java.sql.Types code of the value; OTHER when not known. */
    public int getDataType() {
        return Types.OTHER;
    }

    /** The position in the select list, -1 when not known. */
    public int getPosition() {
        return -1;
    }

    /** True when the name or the alias is the given name, ignoring case. */
    public boolean matches(String name) {
        return name != null && (name.equalsIgnoreCase(this.name) || name.equalsIgnoreCase(alias));
    }

    public boolean isAggregate() {
        return false;
    }

    public boolean isNull() {
        return false;
    }

    /** The node that gives the expression's value: the expression itself, or the value assigned to a column. */
    public MappedExpression getNode() {
        return this;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    protected void copyTo(MappedExpression dstExpr) {
        if (dstExpr instanceof Expression) {
            Expression dst = (Expression) dstExpr;
            dst.alias = alias;
            dst.explicitAlias = explicitAlias;
            dst.table = table;
        }
    }
}
