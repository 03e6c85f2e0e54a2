package AltaVia;

/**
 * Rewrites IS conditions on non-nullable primary key columns to a TRUE node.
 */

public class PrimaryKeyRewriter extends BaseRewriter
{
    private MetadataProvider metadata;

    /**
     * PrimaryKeyRewriter Constructor, creates a new instance with the specified metadata provider.
     *
     * @param meta the metadata provider
     */
    public PrimaryKeyRewriter(MetadataProvider meta)
    {
        metadata = meta;
    }

    /**
     * Rewrites a query node.<p>
     *
     * Binary nodes are checked and if the expression references a primary key column the
     * expression is replaced with a TRUE node. All other cases are handled by base class.
     *
     * @param node the query node to be rewritten
     *
     * @return the rewritten node
     *
     * @throws Exception error occurred
     */
    @Override
    protected SqlNode rewrite(SqlNode node) throws Exception
    {
        if (node instanceof Comparison)
        {
            Comparison bn = (Comparison)node;

            // Only IS with a negated literal on the right and a column reference on the left is
            // rewritten.
            if (bn.getOperator() == ComparisonOperator.IS &&
                (bn.getRight().getLiteral().isNegated() &&
                 bn.getLeft() instanceof ColumnReference))
            {
                if (isPrimaryKeyColumn((ColumnReference)bn.getLeft()))
                {
                    return Comparison.TRUE_NODE;
                }
            }
        }
        else
        {
            // Only non-comparison nodes go to the base class. A comparison that does not match is
            // returned unchanged.
            return super.rewrite(node);
        }

        return node;
    }

    /**
     * Verifies if a column reference points to a primary key column, using metadata information.<p>
     *
     * The table of the column reference is not always initialized, so checks prevent NullPointerException.
     *
     * @param col the column reference
     * @return true if the column is a non-nullable primary key column
     */
    private boolean isPrimaryKeyColumn(ColumnReference col)
    {
        String columnName = col.getColumnName();
        TableName tn = col.getTable();

        if (hasKeyProperty(tn, columnName)) return true;

        // When the column's own table does not show a key, the current scope table is tried.
        TableName context = ScopeHelper.getCurrentTable();

        if (context == null)
        {
            return false;
        }

        //Compare column and context table.
        //If it is the same table it was already checked.
        //Otherwise check against the table in the query context.
        if (tn != null &&
            StringUtils.equalsIgnoreCase(context.getCatalog(), tn.getCatalog()) &&
            StringUtils.equalsIgnoreCase(context.getSchema(), tn.getSchema()) &&
            StringUtils.equalsIgnoreCase(context.getName(), tn.getName()))
        {
            // The scope table is the column's own table, which was already checked.
            return false;
        }

        if (hasKeyProperty(context, columnName)) return true;

        return false;
    }

    private boolean hasKeyProperty(TableName tn, String columnName)
    {
        if (tn != null && tn.isTable())
        {
            ColumnInfo[] columns = null;

            try
            {
                // Metadata errors are ignored, and the column then counts as not a key.
                columns = metadata.getColumns(tn.getCatalog(), tn.getSchema(), tn.getName());
            }
            catch (Exception e) {}

            if (columns != null && columns.length > 0)
            {
                //Check if is primary key column. Using metadata is enough.
                for (int ic = 0; ic < columns.length; ic++)
                {
                    // The first case-insensitive name match decides. Later columns with the same
                    // name are never looked at.
                    if (StringUtils.equalsIgnoreCase(columnName, columns[ic].getName()))
                    {
                        // The column must be both a key and non-nullable.
                        if (columns[ic].isKey() && !columns[ic].isNullable())
                        {
                            return true;
                        }

                        return false;
                    }
                }
            }
        }
        return false;
    }

}
