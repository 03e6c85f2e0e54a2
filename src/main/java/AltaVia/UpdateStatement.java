package AltaVia;

/**
 * A parsed UPDATE statement.
 */
public class UpdateStatement extends SqlStatement {

    public UpdateStatement(SqlContext parent) {
        super(parent);
    }

    @Override
    public Object clone() {
        UpdateStatement s = new UpdateStatement(null);
        s.copyFrom(this);
        return s;
    }
}
