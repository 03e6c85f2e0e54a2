package AltaVia;

/**
 * A parsed DELETE statement.
 */
public class DeleteStatement extends SqlStatement {

    public DeleteStatement(SqlContext parent) {
        super(parent);
    }

    @Override
    public Object clone() {
        DeleteStatement s = new DeleteStatement(null);
        s.copyFrom(this);
        return s;
    }
}
