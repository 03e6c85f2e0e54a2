package AltaVia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

/**
 * One step of a [ ] expression: the value as it is, a formatter (toupper, or one with arguments), or for
 * "FUNC" the static function the expression names, called with its arguments as strings.
 */
public class FormatEvaluator
{
	private final String function;
	private final Vector arguments;
	private final String text;
	private final ScriptElement context;

	/** The value as it is. */
	public FormatEvaluator(ScriptElement context, String text)
	{
		this(null, new Vector(), text, context);
	}

	public FormatEvaluator(String function, Vector arguments, String text, ScriptElement context)
	{
		this.function = function;
		this.arguments = arguments;
		this.text = text;
		this.context = context;
	}

	public String evaluate(FormatterSpec spec, String value, RequestContext record) throws MetadataException
	{
		if (function == null)
			return value;
		String[] args = new String[arguments.size()];
		for (int i = 0; i < args.length; i++)
			args[i] = ((FormatTemplateParser) arguments.get(i)).evaluate(record);
		if (!function.equals("FUNC"))
			return format(new FormatterLoader().loadFormatter(function, record), value, args);
		String full = (spec.item == null ? "" : spec.item.evaluate(record) + ".") + spec.name.evaluate(record);
		int dot = full.lastIndexOf('.');
		if (dot < 0)
			throw new FormatException("rsb:format", "The function " + full + " names no class. Evaluating " + text, context);
		String[] types = new String[args.length];
		Arrays.fill(types, "String");
		Method m = new FormatterLoader().loadFunction(full.substring(0, dot), full.substring(dot + 1), types, record);
		try {
			return StringUtils.asString(m.invoke(null, (Object[]) args));
		} catch (InvocationTargetException e) {
			throw new FormatException("rsb:format", "The function " + full + " failed: " + StringUtils.getMessage(e.getCause()) + " Evaluating " + text, context);
		} catch (IllegalAccessException e) {
			throw new FormatException("rsb:format", StringUtils.getMessage(e), context);
		}
	}

	/** Calls the formatter by its shape: with the value and the arguments, the value first among the arguments, or the value's list. */
	private static String format(Formatter formatter, String value, String[] args) throws MetadataException
	{
		if (formatter instanceof FormulaEvaluator)
			return ((FormulaEvaluator) formatter).evaluate(value, args);
		if (formatter instanceof FormulaAggregator)
			return ((FormulaAggregator) formatter).aggregate(StringUtils.split(value, ",", true, true), args);
		String[] all = new String[args.length + 1];
		all[0] = value;
		System.arraycopy(args, 0, all, 1, args.length);
		return ((ValueFunction) formatter).evaluate(all);
	}
}
