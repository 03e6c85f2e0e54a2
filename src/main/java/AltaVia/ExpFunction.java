package AltaVia;

public class ExpFunction extends FunctionBase implements StringFunction {
   @Override
   public String evaluate(String[] args) throws MetadataException {
      float[] value = new float[1];
      if (args.length != 1) {
         throw new MetadataException("EXP", "You must set one parameter.");
      } else {
         if (!NumberParser.tryParse(args[0], value)) {
            NumberParser.reportInvalid("EXP", args[0]);
         }

         return "" + Math.pow(2.718281828459045D, (double)value[0]);
      }
   }
}
