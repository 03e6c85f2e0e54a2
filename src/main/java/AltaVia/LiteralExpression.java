package AltaVia;

/**
 * A node whose value is a literal; the <code>*</code> of <code>COUNT(*)</code> is one too.
 */
public interface LiteralExpression {

    /** True for the literal that stands for a <code>*</code> argument. */
    boolean isStarArgument();
}
