package AltaVia;

/**
 * The base of the formula functions a [value | name(args)] expression names: FormatterLoader loads them as
 * formatters (kind 2). Each takes one of the shapes FormulaEvaluator, ValueFunction or FormulaAggregator.
 */
public abstract class FormulaFunction implements Formatter
{
}
