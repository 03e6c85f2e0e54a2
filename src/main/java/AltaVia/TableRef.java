package AltaVia;

/**
 * A table read by a join: the table and the type of the join it takes part in
 * (for <code>t1 LEFT JOIN t2</code>, the left table t1 carries LEFT).
 */
public class TableRef extends TableName {

    private final JoinType joinType;

    public TableRef(TableName table, JoinType joinType) {
        super(TableName.builder(table));
        this.joinType = joinType;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    /** What the reference reads: the SELECT of a derived table, else the qualified table name. */
    public Object getSource() {
        return isDerived() ? getSubquery() : getFullName();
    }

    /** Builds a reference to the table of another reference. */
    public static class Builder {
        private final TableRef table;
        private JoinType joinType;

        public Builder(TableRef table) {
            this.table = table;
            this.joinType = table.getJoinType();
        }

        public Builder joinType(JoinType joinType) {
            this.joinType = joinType;
            return this;
        }

        public TableRef build() {
            return new TableRef(table, joinType);
        }
    }
}
