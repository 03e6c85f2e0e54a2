package AltaVia;

/**
 * Expressions written as one argument in parentheses, such as the column list <code>(c1, c2)</code> of a
 * full-text CONTAINS.
 */
public class ExpressionGroup extends Expression {

    private final Expression[] items;

    public ExpressionGroup(Expression[] items) {
        super(null, null, false);
        this.items = items;
    }

    public Expression[] getItems() {
        return items;
    }

    @Override
    public Object clone() {
        ExpressionGroup g = new ExpressionGroup(items.clone());
        g.copyFrom(this);
        return g;
    }
}
