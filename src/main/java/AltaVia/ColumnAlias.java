package AltaVia;

/**
 * A column given a new name: <code>column AS alias</code>.
 */
public class ColumnAlias extends ColumnReference {

    public ColumnAlias(String column, String alias) {
        super(null, column, alias, java.sql.Types.OTHER, -1);
    }
}
