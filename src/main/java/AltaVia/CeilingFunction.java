/*
 * Returns the input rounded up to a whole number (2.1 gives 3, -2.1 gives -2), with zero as
 * parseDecimal's fallback; args are ignored.
 */
package AltaVia;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CeilingFunction extends FormulaFunction implements FormulaEvaluator {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String evaluate(String input, String[] args) throws MetadataException {
		return DecimalUtils.format(DecimalUtils.parseDecimal(input, BigDecimal.ZERO).setScale(0, RoundingMode.CEILING));
	}
}
