package AltaVia;

/** The toupper formatter: the value in upper case. */
public class ToUpperFormatter extends FormulaFunction implements FormulaEvaluator
{
	@Override
	public String evaluate(String input, String[] args)
	{
		return input == null ? null : input.toUpperCase();
	}
}
