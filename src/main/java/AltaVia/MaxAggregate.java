/*
 * Returns the largest of the values as a decimal string, ignoring groupby. Values that fail to
 * parse count as zero, so ["3","x","-2"] gives 3 and ["-5","x"] gives 0. An empty array gives
 * zero.
 */
package AltaVia;

import java.math.BigDecimal;

public class MaxAggregate implements FormulaAggregator {
	
	@Override
	public String aggregate(String[] values, String[] groupby) throws MetadataException {
		BigDecimal result = BigDecimal.ZERO, val;
		for(int i=0; i<values.length; i++) {
			val = DecimalUtils.parseDecimal(values[i], BigDecimal.ZERO);
			if(i==0)
				result = val;
			else
				result = result.max(val);
		}
		return DecimalUtils.format(result);
	}

}
