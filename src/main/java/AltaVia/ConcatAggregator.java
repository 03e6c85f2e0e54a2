package AltaVia;

import java.sql.Types;
import java.util.List;

/**
 * CONCAT(x[, separator]): the values that are not NULL as text, joined by the separator (a comma when not
 * given); NULL when there is none.
 */
public class ConcatAggregator extends Aggregator {

    public ConcatAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected Value result(List<Object> values, EvalContext ctx) throws Exception {
        List<Value> more = ctx == null ? expression.getValues() : expression.evaluateAdditional(ctx);
        String separator = more == null || more.isEmpty() || more.get(0).isNull() ? "," : more.get(0).toString();
        StringBuilder text = null;
        for (Object v : nonNull(values)) {
            text = text == null ? new StringBuilder() : text.append(separator);
            text.append(v);
        }
        return new Value(text == null ? null : text.toString());
    }

    @Override
    public int getColumnIndex() {
        return Types.VARCHAR;
    }
}
