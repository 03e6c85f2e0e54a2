package AltaVia;

/**
 * The operator of an arithmetic expression.
 */
public enum ArithmeticOp {
    MINUS, MULTIPLY
}
