/*
 * Abstract hook that resolves a function expression against a table into column information.
 */
package AltaVia;

public abstract class FunctionEvaluator {

    public abstract ColumnInfo evaluate(TableName tableName, Expression node) throws Exception;

}
