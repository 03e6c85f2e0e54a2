/*
 * Rewrites a STDDEV function call, matched case-insensitively, into a STDEV call with the same
 * alias and arguments.
 */
package AltaVia;

/**
 * Maps all STDDEV functions to STDEV.
 */
final class StdevFunctionRewriter implements FunctionMapper {

  @Override
  public MappedExpression map(Expression functionExpr) throws Exception {
    ExpressionFunction fx = (ExpressionFunction) functionExpr;
    // The arguments are copied in order into a new list, so the new function does not hold the
    // original's list object.
    ExpressionList<MappedExpression> params = new ExpressionList<MappedExpression>();
    for (MappedExpression param : fx.getParams()){
      params.add(param);
    }
    return new ExpressionFunction("STDEV", fx.getAlias(), params);
  }

  @Override
  public boolean canMap(Expression functionExpr) {
    return functionExpr instanceof ExpressionFunction && StringUtils.equalsIgnoreCase("STDDEV", functionExpr.getName());
  }
}
