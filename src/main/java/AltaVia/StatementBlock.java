/*
 * Groups parsed statements as a single statement, keeping them in the order they are added.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Statements that run one after the other.
 */
public class StatementBlock extends SqlStatement {

    private final List<SqlStatement> statements = new ArrayList<SqlStatement>();

    public StatementBlock(SqlContext parent) {
        super(parent);
    }

    public void add(SqlStatement statement) {
        statements.add(statement);
    }

    public List<SqlStatement> getStatements() {
        return statements;
    }

    @Override
    public Object clone() {
        // The copy shares the parent and the very same child statements; only the list is new, so
        // a change to a child shows in both blocks.
        StatementBlock copy = new StatementBlock(parent);
        copy.copyFrom(this);
        copy.statements.addAll(statements);
        return copy;
    }
}
