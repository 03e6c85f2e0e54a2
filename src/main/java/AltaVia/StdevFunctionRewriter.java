package AltaVia;

/**
 * Maps all STDDEV functions to STDEV.
 */
final class StdevFunctionRewriter implements FunctionMapper {

  @Override
  public MappedExpression toStdev(Expression functionExpr) throws Exception {
    ExpressionFunction fx = (ExpressionFunction) functionExpr;
    ItemList<MappedExpression> params = new ItemList<MappedExpression>();
    for (MappedExpression param : fx.getParams()){
      params.add(param);
    }
    return new ExpressionFunction("STDEV", fx.getDataType(), params);
  }

  @Override
  public boolean matchesStdev(Expression functionExpr) {
    return functionExpr instanceof ExpressionFunction && StringUtils.equalsIgnoreCase("STDDEV", functionExpr.getName());
  }
}
