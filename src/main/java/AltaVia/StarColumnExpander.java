/*
 * Replaces wildcard select columns with explicit ColumnReference nodes. visit descends through
 * join nodes to both sides and runs a ColumnVisitor on every other node. It then rebuilds the
 * column list of a select that has a star column and is not chained to a following statement by a
 * set operation. An unqualified star expands once per table collected from the statement. A
 * qualified star expands from its own table: a derived table uses the subquery's select list, a
 * base table uses metadata column names when wildcardAware is set, and any other table keeps the
 * wildcard. Tables excluded by ExpansionRules keep their wildcard.
 */
package AltaVia;

import java.util.HashMap;
import java.util.List;

/**
 * Expand star columns (column wildcards) with actual columns.
 */
final class StarColumnExpander extends BaseColumnExpander
    {
    /**
     * When false, base-table stars are not read from metadata and stay as wildcards.
     */
    private final boolean wildcardAware;

    /**
     * One static filter is shared by all instances for collecting tables.
     */
    private static final TableFilter defaultFilter = new DefaultTableFilter(false);

    public StarColumnExpander(BaseColumnExpander exp, List<Exception> errors)
        {
        this(exp, errors, false);
        }

    public StarColumnExpander(BaseColumnExpander exp, List<Exception> errors, boolean wildcardAware)
        {
        super(exp, errors);
        this.wildcardAware = wildcardAware;
        }

    private void expandColumns(WildcardColumn wc, NodeList<Expression> l,
        MetadataProvider md, NodeList<TableName> tables) throws Exception
        {
        // A wildcard without a table adds nothing to l.
        if(wc.getTable() == null)
            {
            return;
            }
        // A derived table whose subquery still has a star is not expanded from its select list.
        if(wc.getTable().isDerived() && !wc.getTable().getSubquery().hasStarColumn())
            {
            NodeList<Expression> baseExpr = wc.getTable().getSubquery().getColumns();
            // Detect if multiple columns with same name and alias
            NodeList<Expression> occurrences = new NodeList<Expression>();
            // DistinctNameFilter gives 0 to a name seen before, so a select list a, b, a yields
            // the second a. That first repeat is named in the error.
            QueryUtils.filter(baseExpr, occurrences,
                new DistinctNameFilter<Expression>());
            if(occurrences.size() > 0)
                {
                throw ExceptionFactory.create(
                    new ErrorBuilder.MessageArgs().setCode(0).setCategory(ErrorCategory.SQL)
                        .setMessage("Column '{0}' is ambiguous.",
                            new Object[]
                                {
                                occurrences.get(0).getName()
                                }).setProperty(
                            "exception.code", "Column Ambiguous Exception")
                        .build());
                }
            for(int i = 0; i < baseExpr.size(); i++)
                {
                Expression e = baseExpr.get(i);
                // References use the wildcard's table with the subquery's column names, keeping
                // the select-list order.
                l.add(new ColumnReference(wc.getTable(), e.getName()));
                }
            }
        else if(wc.getTable().isTable() && md!=null && wildcardAware)
            {
            // For tables the column names are read from the metadata
            TableName tn = wc.getTable();
            // Attempt to find table with alias...
            for(int i = 0; (tables!=null) && i < tables.size(); i++)
                {
                TableName t = tables.get(i);
                // An alias match swaps in the collected table, so the metadata lookup uses its
                // catalog, schema and name. The new references still use wc's table. With tables
                // null, this loop is skipped.
                if(StringUtils.equalsIgnoreCase(tn.getAlias(), t.getAlias()))
                    {
                    tn = t;
                    break;
                    }
                }
            ColumnInfo[] cols = md.getColumns(tn.getCatalog(), tn.getSchema(), tn.getName());
            for(int i = 0; i < cols.length; i++)
                {
                // Columns flagged IsPseudoColumn are left out. A missing property counts as false,
                // so the column is kept.
                if(!StringUtils.toBoolean(cols[i].getProperty(
                    "IsPseudoColumn"), false))
                    {
                    l.add(new ColumnReference(wc.getTable(), cols[i].getName()));
                    }
                }
            }
        else
            {
            // Tables that cannot be expanded keep the original wildcard, so the star survives in
            // the output list.
            l.add(wc);
            }
        }

    @Override
    public void visit(AbstractTableState s, MetadataProvider md,
        ExpansionContext ctx) throws Exception
        {
        // A join has no column list of its own, so only its two sides are processed, left first.
        if(s instanceof JoinNode)
            {
            visit(((JoinNode) s).getLeft(),
                md, ctx);
            visit(((JoinNode) s).getRight(), md,
                ctx);
            }
        else
            {
            (new ColumnVisitor(this, errors, md, ctx))
                .process(s);
            SelectNode sn = (SelectNode) s;
            // Statements combined with another statement are not expanded
            if(s.getSetOperation() != null && s.getSetOperation().getNextStatement() != null)
                {
                // A statement followed by another one in a set operation keeps its star columns.
                return;
                }
            else if(!sn.hasStarColumn())
                {
                return;
                }
            // Tables are collected up front only when wildcardAware; otherwise the first
            // unqualified star triggers the collection.
            NodeList<TableName> tables = null;
            if(this.wildcardAware)
                {
                tables = QueryUtils.collectTables(s,
                    defaultFilter);
                }
            NodeList<Expression> eList = s.getColumns();
            int eCount = eList.size();
            NodeList<Expression> newList = new NodeList<Expression>();

            // Builds a new list in the original order, with every non-wildcard expression copied
            // through unchanged.
            for(int i = 0; i < eCount; i++)
                {
                Expression e = eList.get(i);
                if(!(e instanceof WildcardColumn))
                    {
                    newList.add(e);
                    continue;
                    }
                if(e.getTable() == null)
                    {
                    if(null == tables)
                        tables = QueryUtils.collectTables(s,
                            defaultFilter);
                    int tableCount = tables.size();
                    // With no table to expand from, the star is kept as it is.
                    if(tableCount == 0)
                        {
                        newList.add(e);
                        }
                    else
                        {
                        // Example: for FROM a, b, the bare star becomes all of a's columns
                        // followed by all of b's.
                        for(int tix = 0; tix < tableCount; tix++)
                            {
                            TableName tn = tables.get(tix);
                            WildcardColumn wc = new WildcardColumn(tn);
                            if(!ExpansionRules.isExcluded(tn.getName(),
                                ctx))
                                {
                                // Passes null tables because tn is already a collected table, so
                                // no alias lookup is needed.
                                expandColumns(wc, newList, md,
                                    null);
                                }
                            else if(tableCount == 1)
                                {
                                // When the only table is excluded, a plain unqualified wildcard is
                                // emitted. With several tables, each excluded one gets a qualified
                                // wildcard instead.
                                newList.add(new WildcardColumn());
                                }
                            else
                                {
                                newList.add(wc);
                                }
                            }
                        }
                    }
                else
                    {
                    if(!ExpansionRules.isExcluded(e.getTableName(),
                        ctx))
                        {
                        // Expand it...
                        expandColumns((WildcardColumn) e, newList, md,
                            tables);
                        }
                    else
                        {
                        newList.add(e);
                        }
                    }
                }
            // The rebuilt list replaces the select's columns even when nothing was expanded.
            sn.setColumns(newList);
            }
        }


    /**
     * This class specifies expression filter which accepts expressions with distinct names.
     *
     * @param <T> expression type.
     */
    class DistinctNameFilter<T extends Expression> implements
        ExpressionFilter<T>
        {
        /**
         * Names are remembered per filter instance; expandColumns creates a new filter for each
         * check, so names seen in one subquery do not count against another.
         */
        private HashMap<String, String> seenNames = new HashMap<String, String>();

        @Override
        public int accept(T o)
            {
            if(null == o)
                {
                // Null expressions and unnamed expressions are never treated as repeats.
                return -1;
                }
            if(null == o.getName())
                {
                return -1;
                }
            if(seenNames.containsKey(o.getName()))
                {
                return 0;
                }
            else
                {
                seenNames.put(o.getName(), o.getName());
                return -1;
                }
            }

        }
    }
