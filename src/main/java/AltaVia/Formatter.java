package AltaVia;

/**
 * What FormatterLoader.loadFormatter gives: a formula function (see FormulaFunction) or an aggregate
 * (FormulaAggregator), which FormatEvaluator calls by its shape.
 */
public interface Formatter
{
}
