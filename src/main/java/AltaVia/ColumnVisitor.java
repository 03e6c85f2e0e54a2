package AltaVia;

import java.util.List;

/**
 * Expands the SELECTs of the derived tables of a statement before the statement itself, so that a wildcard over a
 * derived table sees the derived table's own columns. A nested SELECT that cannot be expanded is left as it is and its
 * error is collected.
 */
class ColumnVisitor {

    private static final TableFilter ALL_TABLES = new DefaultTableFilter(false);

    private final BaseColumnExpander expander;
    private final List<Exception> errors;
    private final MetadataProvider metadata;
    private final ExpansionContext context;

    ColumnVisitor(BaseColumnExpander expander, List<Exception> errors, MetadataProvider metadata, ExpansionContext context) {
        this.expander = expander;
        this.errors = errors;
        this.metadata = metadata;
        this.context = context;
    }

    void process(AbstractTableState statement) {
        for (TableName table : QueryUtils.collectTables(statement, ALL_TABLES)) {
            if (table.isDerived()) {
                try {
                    expander.visit(table.getSubquery(), metadata, context);
                } catch (Exception e) {
                    errors.add(e);
                }
            }
        }
    }
}
