package AltaVia;

public class ExpFunction extends FunctionBase implements StringFunction {
   @Override
   public String evaluate(String[] args) throws MetadataException {
      float[] value = new float[1];
      if (args.length != 1) {
         throw FunctionErrors.create("EXP", "You must set one parameter.", new Object[0]);
      } else {
         if (!NumberParser.tryParse(args[0], value)) {
            NumberParser.reportInvalid("EXP", args[0]);
         }

         return "" + Math.pow(2.718281828459045D, (double)value[0]);
      }
   }
}
