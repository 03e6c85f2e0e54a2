package AltaVia;

/**
 * A parsed INSERT statement.
 */
public class InsertStatement extends SqlStatement {

    public InsertStatement(SqlContext parent) {
        super(parent);
    }

    @Override
    public Object clone() {
        InsertStatement s = new InsertStatement(null);
        s.copyFrom(this);
        return s;
    }
}
