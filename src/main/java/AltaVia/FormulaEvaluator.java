package AltaVia;

/** A formula function of the value and the arguments: [value | ceiling], [value | string('0.00')]. */
public interface FormulaEvaluator
{
	String evaluate(String input, String[] args) throws MetadataException;
}
