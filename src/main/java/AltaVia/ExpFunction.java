/*
 * Formula function that returns e raised to its one numeric argument, as a string.
 */
package AltaVia;

public class ExpFunction extends FormulaFunction implements ValueFunction {
   @Override
   public String evaluate(String[] args) throws MetadataException {
      double[] value = new double[1];
      if (args.length != 1) {
         throw new MetadataException("EXP", "You must set one parameter.");
      } else {
         if (!NumberParser.tryParse(args[0], value)) {
            NumberParser.reportInvalid("EXP", args[0]);
         }

         // For example, an argument of "1" gives "2.718281828459045".
         return "" + Math.pow(Math.E, value[0]);
      }
   }
}
