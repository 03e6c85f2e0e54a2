package AltaVia;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes one aggregate function of an AggregateExpression: gathers the argument's value from each row, per
 * result index, and gives the function's result over them.
 */
public abstract class Aggregator {

    protected final AggregateExpression expression;
    /** The argument's column; null when the aggregate does not depend on it (COUNT(*)). */
    protected final ColumnInfo spec;
    protected final QueryContext context;
    private boolean distinct;
    private final Map<Integer, List<Object>> gathered = new HashMap<Integer, List<Object>>();

    protected Aggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        this.expression = expression;
        this.spec = spec;
        this.context = context;
    }

    /**
     * Sets the aggregate up anew, over distinct values or all values; what was gathered is dropped. The
     * aggregate keeps reading its expression's argument from the rows it is given.
     */
    public void setupAggregate(String name, ExpressionNode argument, ColumnSource source, ColumnSource target,
            boolean distinct) {
        this.distinct = distinct;
        gathered.clear();
    }

    /** Gathers the argument's value in the context's row under the index (a row that fails the filter is left out by a filtered aggregate). */
    public void accumulate(EvalContext ctx, int index, boolean accepted) {
        if (isFiltered() && !accepted) {
            return;
        }
        try {
            add(index, expression.evaluateArgument(ctx));
        } catch (Exception e) {
            throw new ClientRuntimeException(e);
        }
    }

    /** Gathers the value (unless null) under the expression's current index; the result so far. */
    public Value evaluate(Value value) throws Exception {
        int index = expression.getCurrentIndex();
        if (value != null) {
            add(index, value);
        }
        List<Object> values = gathered.get(index);
        return result(values == null ? new ArrayList<Object>() : values, null);
    }

    /** The result over what was gathered under the index, which starts anew. */
    public Value finish(EvalContext ctx, int index) throws Exception {
        List<Object> values = gathered.remove(index);
        return result(values == null ? new ArrayList<Object>() : values, ctx);
    }

    /**
     * The result over the values gathered, NULLs included, in row order.
     * @param ctx the context to evaluate further arguments in; null when they are evaluated already.
     */
    protected abstract Value result(List<Object> values, EvalContext ctx) throws Exception;

    public boolean isDistinct() {
        return distinct;
    }

    /** True when the aggregate leaves out the rows that fail its filter. */
    public boolean isFiltered() {
        return false;
    }

    /** The java.sql.Types code of the result: the argument's type unless the function has its own. */
    public int getColumnIndex() {
        return spec == null ? Types.OTHER : spec.getDataType();
    }

    /** The precision of a result of the type: the argument's when it is of that type, else 0 (not known). */
    public int getOffset(int type, boolean result) {
        return keepsType(type) ? spec.getPrecision() : 0;
    }

    /** The scale of a result of the type: the argument's when it is of that type, else 0. */
    public int getSize(int type, boolean result) {
        return keepsType(type) ? spec.getScale() : 0;
    }

    /** The display size of a result of the type: the argument's when it is of that type, else the precision. */
    public int getWidth(int type, int precision, boolean result) {
        return keepsType(type) ? spec.getColumnSize() : precision;
    }

    private boolean keepsType(int type) {
        return spec != null && spec.getDataType() == type;
    }

    private void add(int index, Value value) {
        List<Object> values = gathered.computeIfAbsent(index, k -> new ArrayList<Object>());
        Object v = value.getValue();
        if (distinct && v != null) {
            for (Object o : values) {
                if (context.getComparer().compare(o, v) == 0) {
                    return;
                }
            }
        }
        values.add(v);
    }

    /** The values that are not NULL. */
    protected static List<Object> nonNull(List<Object> values) {
        List<Object> list = new ArrayList<Object>();
        for (Object v : values) {
            if (v != null) {
                list.add(v);
            }
        }
        return list;
    }

    /** The value as a number. */
    protected static BigDecimal toNumber(Object value) throws MetadataException {
        try {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new MetadataException("Aggregate", Messages.format("The value {0} is not a number.", value));
        }
    }
}
