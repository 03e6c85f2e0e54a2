package AltaVia;

import java.util.ArrayList;

/**
 * The list of the expressions of a query node, such as a function's arguments.
 */
public class ExpressionList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    /** The expressions, in order. */
    public java.util.List<T> items() {
        return this;
    }
}
