/*
 * Represents a call to a scalar function inside an expression, with its argument list and an
 * optional formatter. Evaluation looks the function up by name, evaluates each argument against
 * the same context and passes their raw values to it. When no explicit format is given, the
 * constructors derive one from the function and argument names through buildName and nameOf. These
 * recurse through nested calls, columns, and binary, operator and comparison expressions to build
 * one identifier joined by underscores.
 */
package AltaVia;

public class ExpressionFunction extends Expression implements FunctionCall {

  private final ExpressionList<MappedExpression> params;
  private final FunctionFormatter formatter;

  /**
   * Function names for which an ExpressionSource argument still adds to the built name; they are
   * compared ignoring case.
   */
  private static String[] specialNames = new String[] { "EXPR", "FORMAT" };

  public ExpressionFunction(String name, ExpressionList<MappedExpression> params) {
    // The derived name becomes the format, with explicitFormat false.
    this(name, buildName(name, params), params, false, null);
  }

  public ExpressionFunction(String name, ExpressionList<MappedExpression> params, FunctionFormatter formatter) {
    this(name, buildName(name, params), params, false, formatter);
  }

  public ExpressionFunction(String name, String format, ExpressionList<MappedExpression> params) {
    this(name, format, params, true, null);
  }

  public ExpressionFunction(String name, String format, ExpressionList<MappedExpression> params, FunctionFormatter formatter) {
    this(name, format, params, true, formatter);
  }

  public ExpressionFunction(String name, String format, ExpressionList<MappedExpression> params, boolean explicitFormat, FunctionFormatter formatter) {
    super(name, format, explicitFormat);
    this.params = params;
    this.formatter = formatter;
  }

  /** A call of the function on the arguments, qualified by a table alias or name (null for none), under the alias (or null). */
  public ExpressionFunction(String name, String qualifier, ExpressionList<? extends MappedExpression> params, String alias) {
    // The alias is also the format and counts as explicit only when it is not null. The list is
    // created empty and filled afterwards, so a list of any subtype of MappedExpression can be
    // passed in.
    this(name, alias, new ExpressionList<MappedExpression>(), alias != null, null);
    this.params.addAll(params);
    if (qualifier != null) {
      // Only the table part of the name is set; catalog and schema stay null.
      table = TableName.builder(null, null, qualifier).build();
    }
  }

  @Override
  public boolean matches(String name) {
    // A null or empty name never matches.
    if (!StringUtils.isNullOrEmpty(name)) {
      return name.equalsIgnoreCase(getName());
    }
    else {
      return false;
    }
  }

  /**
   * The function's value over the context's current row: the scalar function of that name (BaseFunction.forName)
   * on the values of the arguments.
   */
  @Override
  public Value evaluate(EvalContext ctx) throws Exception {
    SqlFunction function = BaseFunction.forName(getName());
    if (function == null) {
      throw new MetadataException("Function", Messages.format("The function {0} is not known.", getName()));
    }
    // Arguments are evaluated in order, and only their raw values are passed to the function.
    Object[] args = new Object[params.size()];
    for (int i = 0; i < args.length; i++) {
      args[i] = params.get(i).evaluate(ctx).getValue();
    }
    return new Value(function.evaluate(ctx, args));
  }

  public ExpressionList<MappedExpression> getParams() {
    return params;
  }

  public FunctionFormatter getWindowSpec() {
    return formatter;
  }

  @Override
  public boolean isAggregate() {
    return false;
  }

  @Override
  public ValueType getValueType() {
    return null;
  }

  @Override
  public Object clone() {
    // The params list is passed on as it is, so the clone and the original share one argument
    // list.
    ExpressionFunction ef = new ExpressionFunction(this.getName(), this.getAlias(), this.getParams(), this.hasAlias(), formatter);
    ef.copyFrom(this);
    return ef;
  }

  public String getOwner() {
    // Example: 'dbo.sales.total' gives 'dbo.sales'; a name without a dot, or an empty name, gives
    // null.
    String name = getName();
    if (!StringUtils.isNullOrEmpty(name)) {
      int index = name.lastIndexOf(".");
      if (index > -1) { // owner is prefix
        return name.substring(0, index);
      }
    }
    return null;
  }

  public boolean isFnPrefixed() {
    return getName().startsWith("fn ");
  }

  /**
   * Builds a unique name from the function name and the names of its parameters.
   */
  public static String buildName(String name, ExpressionList<MappedExpression> params) {
    StringBuffer uniqueName = new StringBuffer();
    if (name != null) {
      // Dots become underscores, so 'a.b' starts the name as 'a_b'; a null name gives an empty
      // string.
      uniqueName.append(StringUtils.replace(name, ".", "_"));
      boolean append = false;
      for (MappedExpression p : params) {
        // An ExpressionSource argument is added only when the function itself is EXPR or FORMAT;
        // every other kind of argument is added.
        append = false;
        if (p instanceof ExpressionSource) {
          for (String x : specialNames) {
            if (StringUtils.equalsIgnoreCase(x, name)) {
              append = true;
              break;
            }
          }
        }
        else {
          append = true;
        }
        if (append) {
          String ext = nameOf(p);
          // Empty parts are skipped, so no doubled underscores appear. Example: SUM over column
          // price of table t gives 'SUM_t_price', as long as escapeName leaves those characters as
          // they are.
          if (ext != null && ext.length() > 0) {
            uniqueName.append("_").append(ext);
          }
        }
      }
    }
    return uniqueName.toString();
  }

  private static String nameOf(MappedExpression p) {
    // This check must come before the Expression check, because ExpressionFunction extends
    // Expression. A nested call adds its alias, which is skipped if it is null or empty.
    if (p instanceof ExpressionFunction) {
      return ((ExpressionFunction) p).getAlias();
    }
    else if (p instanceof Expression) {
      String name = null;
      if (((Expression) p).getTable() != null) {
        // buildName with no parameters only turns the table name's dots into underscores.
        name = buildName(((Expression) p).getTable().getName(), new ExpressionList<MappedExpression>());
      }
      if (name != null && name.length() > 0) {
        return name + "_" + escapeName(((Expression) p).getName());
      }
      return escapeName(((Expression) p).getName());
    }
    else if (p instanceof BinaryExpr) {
      BinaryExpr bp = (BinaryExpr) p;
      MappedExpression left = bp.getLeft();
      MappedExpression right = bp.getRight();

      StringBuilder bname = new StringBuilder();
      // Binary expressions join both sides without an operator; the operator and comparison
      // branches below put the operator text between the two sides.
      bname.append(nameOf(left)).append("_").append(nameOf(right));

      return bname.toString();

    }
    else if (p instanceof OperatorExpression) {
      OperatorExpression bp = (OperatorExpression) p;
      MappedExpression left = bp.getLeft();
      MappedExpression right = bp.getRight();

      StringBuilder bname = new StringBuilder();
      bname.append(nameOf(left)).append("_").append(bp.getOperator()).append("_").append(nameOf(right));

      return bname.toString();

    }
    else if (p instanceof Comparison) {
      Comparison bp = (Comparison) p;
      MappedExpression left = bp.getLeft();
      MappedExpression right = bp.getRight();

      StringBuilder bname = new StringBuilder();
      bname.append(nameOf(left)).append("_").append(bp.getOperator()).append("_").append(nameOf(right));

      return bname.toString();

    }
    else if (p instanceof ExpressionSource) {
      ExpressionSource es = (ExpressionSource) p;
      if (es.isAggregate()) {
        ValueType c = es.getValueType();
        // Only aggregate sources add a name, taken from the value type's formatted default; any
        // other source gives an empty string, which is then skipped.
        return c.formatName((String) ValueType.getDefaults().getValue());
      }
      else {
        return "";
      }
    }
    else {
      return "";
    }
  }

  /**
   * Escapes the characters of a name that are not accepted as they are.
   */
  private static String escapeName(String name) {
    String columnName = "";
    for (int i = 0; i < name.length(); i++) {
      // Once StringUtils.isEscaped accepts the text built so far, every later character is copied
      // as it is.
      if (StringUtils.isIdentifierChar(name.charAt(i)) || StringUtils.isEscaped(columnName)) {
        columnName += name.charAt(i);
      }
      else {
        columnName += StringUtils.encodeChar(name.charAt(i));
      }
    }
    return columnName;
  }

}
