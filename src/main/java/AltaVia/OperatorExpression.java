package AltaVia;

/**
 * An expression of an operator between two operands.
 */
public interface OperatorExpression {

    MappedExpression getLeft();

    MappedExpression getRight();

    Object getOperator();
}
