package AltaVia;

/**
 * A set operation (UNION, UNION ALL, INTERSECT, EXCEPT) that combines a SELECT with the next one.
 */
public class SetOperation {

    private final String operator;
    private final AbstractTableState nextStatement;

    public SetOperation(String operator, AbstractTableState nextStatement) {
        this.operator = operator;
        this.nextStatement = nextStatement;
    }

    public String getOperator() {
        return operator;
    }

    public AbstractTableState getNextStatement() {
        return nextStatement;
    }
}
