package AltaVia;

/**
 * CREATE TABLE: makes the table anew (see TableDefinition).
 */
public class CreateTableStatement extends SqlStatement {

    public CreateTableStatement(TableName table) {
        super(null);
        this.target = table;
        this.targetName = table == null ? null : table.getName();
    }

    @Override
    public Object clone() {
        return new CreateTableStatement(target);
    }
}
