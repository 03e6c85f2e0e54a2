/*
 * Implements LOCATE(substring, source [, start]), which takes two or three arguments and gives
 * 1-based positions by wrapping a zero-based text finder.
 */
package AltaVia;

public class LocateFunction extends BaseFunction {
    private static final TextFinder helper = new TextFinder();
    public LocateFunction() {
        super("LOCATE", java.sql.Types.INTEGER, 2, 3);
    }
    @Override
    public Object evaluate(EvalContext ectx, Object[] args) throws Exception {

        checkArguments(args);

        // A null substring or source makes the whole result null.
        if(isNull(args[0]) || isNull(args[1])) {
            return null;
        }

        String substr = ValueConverter.asString(args[0], null);
        String src = ValueConverter.asString(args[1], null);

        String res;
        if(args.length == 2) {
            res = helper.find(src, new String[] {substr});
        }
        else {
            // Converts the 1-based start to the finder's zero-based form. For example, a start of
            // 5 is passed as "4", and a missing or unconvertible start passes "-1".
            int offset = ValueConverter.asInt(args[2], 0) - 1;
            res = helper.find(src, new String[] {substr, offset + ""});
        }
        // The finder's string result is parsed and shifted to 1-based. For example, "3" gives 4,
        // and text that cannot be parsed gives -1 + 1 = 0.
        return ValueConverter.asInt(res, -1) + 1;
    }
}
