package AltaVia;

/**
 * Implementation of the Greatest function, which returns the greatest value of a list of values.
 */
public class GreatestFunction extends BaseFunction {
  /**
   * Greatest Constructor, creates the instance.
   */
  public GreatestFunction() {
    super("GREATEST", -99, 1, -1);
  }

  @Override
  public Object evaluate(EvalContext ctx, Object[] args) throws Exception {
    checkArguments(args);
    // A single argument is returned as is, even if it is null.
    if (args.length == 1) {
      return args[0];
    }

    Object greatest = args[0];
    if (greatest == null) {
      return null;
    }

    ValueComparer c = ctx.getComparer();
    for (int i = 1; i < args.length; i++) {
      Object o = args[i];
      // Any null argument makes the result null.
      if (isNull(o)) {
        return null;
      }

      Object cmp = c.compare(o, greatest, ComparisonOperator.BIGGER);
      // Only a strictly bigger value replaces the current one, so ties keep the earlier argument.
      // A null comparison result changes nothing.
      if (cmp != null && (Boolean) cmp) {
        greatest = o;
      }
    }

    return greatest;
  }
}
