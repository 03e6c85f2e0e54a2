package AltaVia;

/**
 * Converts the input text, optionally using the code given as first argument.
 *
 */
public class StringFunction extends FormulaFunction implements FormulaEvaluator {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String evaluate(String input, String[] args) throws MetadataException {
		try {
			String code = null;
			// Null or empty args leave code null, and only the first argument is used.
			if (args != null && args.length > 0)
				code = args[0];
			
			String text = StringUtils.convert(input, RuntimeSettings.current(), code).getText();
			return StringUtils.normalize(text);
		} catch (Exception e) {
			// Any failure is rethrown as MetadataException tagged with this class's simple name.
			throw new MetadataException(getClass().getSimpleName(), StringUtils.getMessage(e));
		}
	}
}
