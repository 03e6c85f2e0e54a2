/*
 * Represents one aggregate function call in an expression tree and drives its evaluation through
 * an Aggregator chosen by function name. The constructor passes each function parameter through
 * replaceExpression, so the first becomes the main argument and the rest become additional
 * arguments. prepare must run before evaluateAggregate, accumulate, finish, setupAggregate,
 * isDistinct, isFiltered or createFieldSpec, because it prepares the arguments, works out
 * volatility and creates the aggregator they all use. While the aggregating flag is set, each
 * evaluation computes the argument and hands it to the aggregator; when it is cleared, the
 * aggregator is only asked for its value with null.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AggregateExpression extends BaseAggregate
    implements Accumulator
{

    /**
     * The node's name comes from AggregateNames.of on the function, and aggregating starts
     * switched on.
     */
    public AggregateExpression(ExpressionFunction expressionfunction, ColumnSource owner)
    {
        super(AggregateNames.of(expressionfunction), owner);
        starArgument = false;
        source = expressionfunction;
        // A null target makes replaceExpression append, so parameter order decides which one is
        // the main argument: for f(a, b, c), a becomes argument and b, c become
        // additionalArguments in that order.
        for (MappedExpression p : expressionfunction.getParams()) replaceExpression(null, p);
        startAggregating();
    }

    protected void startAggregating()
    {
        aggregating = true;
    }

    protected void stopAggregating()
    {
        aggregating = false;
    }

    /**
     * Passes the function name and the main argument through to the aggregator.
     */
    protected void setupAggregate(ColumnSource sourceColumn, ColumnSource targetColumn, boolean distinct)
        throws Exception
    {
        aggregator.setupAggregate(getFunctionName(), argument, sourceColumn, targetColumn, distinct);
    }

    public boolean isLiteralArgument()
    {
        return argument instanceof LiteralExpression;
    }

    /**
     * The aggregator receives the slot given by getCurrentIndex, which is resultIndex unless a
     * subclass overrides it.
     */
    @Override
    public void accumulate(EvalContext evalcontext, boolean accepted)
    {
        aggregator.accumulate(evalcontext, getCurrentIndex(), accepted);
    }

    protected Value evaluateArgument(EvalContext evalcontext)
        throws Exception
    {
        return argument.evaluate(evalcontext);
    }

    public boolean isVolatile()
    {
        return hasVolatileArg;
    }

    /**
     * Additional values are computed once and then reused; they are recomputed on every call only
     * when prepare found a volatile additional argument.
     */
    private void evaluateValues(EvalContext evalcontext)
        throws Exception
    {
        if(values == null || isVolatile())
            values = evaluateAdditional(evalcontext);
    }

    /**
     * Returns null rather than an empty list when there are no additional arguments; otherwise the
     * values are in argument order.
     */
    protected List<Value> evaluateAdditional(EvalContext evalcontext)
        throws Exception
    {
        ArrayList<Value> arraylist = null;
        if(additionalArguments != null)
        {
            arraylist = new ArrayList<Value>();
            ExpressionNode expressionnode;
            for(Iterator iterator = additionalArguments.iterator(); iterator.hasNext(); arraylist.add(expressionnode.evaluate(evalcontext)))
                expressionnode = (ExpressionNode)iterator.next();

        }
        return arraylist;
    }

    /**
     * Names are matched case-insensitively. COUNT_ALL and COUNT_ALL_FILTERED are tested before the
     * star check, so only those two accept a '*' argument. For example, avg(*) throws here, while
     * sum(x) gets a SumAggregator. A name matching none of the listed functions falls through to
     * DefaultAggregator.
     */
    protected Aggregator createAggregator(ExpressionNode expressionnode, QueryContext querycontext)
        throws Exception
    {
        ColumnInfo fieldspec = expressionnode.getFieldSpec(-1, 0);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.COUNT_ALL))
            return new CountAllAggregator(this, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.COUNT_ALL_FILTERED))
            return new CountAllFilteredAggregator(this, querycontext);
        // At this point the function is not one of the count-all forms, so a star argument is
        // rejected.
        if(starArgument)
            throw ExceptionFactory.create(new ErrorBuilder(0x60001, "Aggregate function " + getFunctionName().toUpperCase() + " cannot contain '*' argument"));
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.COUNT))
            return new CountAggregator(this, fieldspec, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.AVG))
            return new AvgAggregator(this, fieldspec, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.MIN))
            return new MinAggregator(this, fieldspec, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.SUM))
            return new SumAggregator(this, fieldspec, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.MAX))
            return new MaxAggregator(this, fieldspec, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.VARIANCE))
            return new VarianceAggregator(this, fieldspec, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.STDDEV))
            return new StdDevAggregator(this, fieldspec, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.CONCAT))
            return new ConcatAggregator(this, fieldspec, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.FIRST))
            return new FirstAggregator(this, fieldspec, querycontext);
        if(StringUtils.equalsIgnoreCase(getFunctionName(), AggregateNames.LAST))
            return new LastAggregator(this, fieldspec, querycontext);
        else
            return new DefaultAggregator(null, fieldspec, querycontext);
    }

    protected boolean isDistinct()
    {
        return aggregator.isDistinct();
    }

    protected boolean isFiltered()
    {
        return aggregator.isFiltered();
    }

    /**
     * Fails through Checks.require when no main argument was ever set.
     */
    @Override
    public void prepare(QueryContext querycontext)
        throws Exception
    {
        Checks.require(argument != null);
        argument.prepare(querycontext);
        if(additionalArguments != null)
        {
            ExpressionNode expressionnode;
            // The flag only ever goes from false to true. One additional argument that is not
            // constant, not correlated and not parameterized is enough to mark the whole aggregate
            // volatile. For example, a constant separator keeps values cached, while a plain
            // column reference forces re-evaluation on each row.
            for(Iterator iterator = additionalArguments.iterator(); iterator.hasNext(); hasVolatileArg = hasVolatileArg || !expressionnode.isConstant() && !expressionnode.isCorrelated() && !expressionnode.isParameterized())
            {
                expressionnode = (ExpressionNode)iterator.next();
                expressionnode.prepare(querycontext);
            }

        }
        // The aggregator is built last so that it sees an already prepared argument.
        aggregator = createAggregator(argument, querycontext);
    }

    @Override
    protected Value evaluateAggregate(EvalContext evalcontext)
        throws Exception
    {
        // With aggregating off, neither the argument nor the additional values are evaluated.
        if(!aggregating)
            return aggregator.evaluate(null);
        Value value = evaluateArgument(evalcontext);
        // The values cache is refreshed before the aggregator gets the row's value.
        evaluateValues(evalcontext);
        return aggregator.evaluate(value);
    }

    protected int getCurrentIndex()
    {
        return getResultIndex();
    }

    /**
     * Each additional argument is pre-evaluated against the final context before the aggregator
     * produces its result for this node's slot.
     */
    @Override
    public Value finish(EvalContext evalcontext)
        throws Exception
    {
        if(additionalArguments != null)
        {
            ExpressionNode expressionnode;
            for(Iterator iterator = additionalArguments.iterator(); iterator.hasNext(); expressionnode.preEvaluate(evalcontext))
                expressionnode = (ExpressionNode)iterator.next();

        }
        return aggregator.finish(evalcontext, getCurrentIndex());
    }

    /**
     * A null expression is stored as is. Any node that is neither a column reference nor a literal
     * leaves starArgument at its previous value.
     */
    private void setArgument(ExpressionNode expressionnode)
    {
        if(expressionnode != null)
            if(expressionnode instanceof ColumnReference)
            {
                ColumnReference columnreference = (ColumnReference)expressionnode;
                if(StringUtils.equalsIgnoreCase(columnreference.getColumnName(), "*"))
                {
                    // a '*' argument is evaluated as the constant 1
                    starArgument = true;
                    String s = columnreference.getAlias();
                    if(StringUtils.isNullOrEmpty(s))
                        s = getFunctionName() + "_" + aliasCounter++;
                    expressionnode = new StarReplacement(new ExpressionSource(LiteralType.NUMBER, "1"), this, s);
                }
            } else
            if(expressionnode instanceof LiteralExpression)
            {
                LiteralExpression literalexpression = (LiteralExpression)expressionnode;
                starArgument = literalexpression.isStarArgument();
            }
        argument = expressionnode;
    }

    private void addArgument(ExpressionNode expressionnode)
    {
        if(additionalArguments == null)
            additionalArguments = new ArrayList<ExpressionNode>();
        additionalArguments.add(expressionnode);
    }

    /**
     * Matching is by identity, not equals, and only the first match is replaced, or removed when
     * replacement is null. If nothing matches, the list is left unchanged.
     */
    private void replaceArgument(ExpressionNode expressionnode, ExpressionNode replacement)
    {
        if(additionalArguments == null)
            return;
        for(int i = 0; i < additionalArguments.size();)
        {
            if(expressionnode != additionalArguments.get(i))
            {
                i++;
            } else
            {
                if(replacement == null)
                    additionalArguments.remove(i);
                else
                    additionalArguments.set(i, replacement);
                break;
            }
        }

        // Resetting an emptied list to null keeps "no additional arguments" represented only by
        // null, which is the case the other methods check for.
        if(additionalArguments.size() == 0)
            additionalArguments = null;
    }

    protected List<ExpressionNode> getAdditionalArguments()
    {
        return additionalArguments;
    }

    public List<Value> getValues()
    {
        return values;
    }

    public ExpressionFunction getSource()
    {
        return source;
    }

    /**
     * A null target means append: the first one fills argument and later ones go to
     * additionalArguments. A target that is the main argument, compared by identity, replaces it
     * through setArgument and so keeps the star handling.
     */
    @Override
    public void replaceExpression(ExpressionNode expressionnode, ExpressionNode replacement)
    {
        if(expressionnode == null)
            if(argument == null)
                setArgument(replacement);
            else
                addArgument(replacement);
        else
        if(expressionnode == argument)
            setArgument(replacement);
        else
            replaceArgument(expressionnode, replacement);
    }

    @Override
    public List<ExpressionNode> getChildren()
    {
        // No children are reported until a main argument exists; otherwise the main argument
        // always comes first.
        if(argument == null)
            return null;
        ArrayList<ExpressionNode> arraylist = new ArrayList<ExpressionNode>();
        arraylist.add(argument);
        if(additionalArguments != null)
            arraylist.addAll(additionalArguments);
        return arraylist;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public boolean isConstant()
    {
        // A star argument is never constant, even though it has been rewritten to the literal 1.
        return !starArgument && argument != null && argument.isConstant();
    }

    @Override
    public boolean isWindowed()
    {
        return false;
    }

    @Override
    public boolean isOrdered()
    {
        return true;
    }

    @Override
    public String getName()
    {
        return argument.getName();
    }

    @Override
    public boolean isCountAggregate()
    {
        // Depends on the aggregator that prepare creates, so it is false before prepare. isCount
        // below looks only at the function name.
        return aggregator != null && aggregator instanceof CountAggregator;
    }

    @Override
    public boolean isCount()
    {
        return StringUtils.equalsIgnoreCase(getFunctionName(), "COUNT");
    }

    @Override
    public String getTableName()
    {
        return source.getTableName();
    }

    @Override
    public int getResultIndex()
    {
        return resultIndex;
    }

    @Override
    public void setResultIndex(int i)
    {
        resultIndex = i;
    }

    @Override
    public int getSecondIndex()
    {
        return secondIndex;
    }

    @Override
    public void setSecondIndex(int i)
    {
        secondIndex = i;
    }

    @Override
    public ColumnSource[] asColumns()
    {
        return (new ColumnSource[] {
            this
        });
    }

    @Override
    protected ColumnInfo createFieldSpec(int i, int j)
    {
        // The first call's spec is cached, so i and j from later calls are ignored.
        if(fieldSpec != null)
            return fieldSpec;
        // The column layout comes from the aggregator, so this needs prepare to have run.
        int columnIndex = aggregator.getColumnIndex();
        int offset = aggregator.getOffset(columnIndex, true);
        int size = aggregator.getSize(columnIndex, true);
        int width = aggregator.getWidth(columnIndex, offset, true);
        fieldSpec = new ColumnInfo(i, "", "", "", "", getFunctionName(), getTableName(), columnIndex, 0, offset, width, size, false, false, false, true, true, false, false, null, null, null);
        return fieldSpec;
    }

    private static int aliasCounter;
    private Aggregator aggregator;
    private ExpressionFunction source;
    private ExpressionNode argument;
    private List<ExpressionNode> additionalArguments;
    private boolean starArgument;
    private boolean hasVolatileArg;
    /**
     * Switched by startAggregating and stopAggregating, and checked by evaluateAggregate.
     */
    private boolean aggregating;
    /**
     * Cached additional values, filled by evaluateValues and exposed through getValues.
     */
    private List<Value> values;
    private int resultIndex;
    private int secondIndex;
    private ColumnInfo fieldSpec;

    static 
    {
        aliasCounter = 1;
    }
}
