package AltaVia;

/**
 * Finds text in text.
 */
public class TextFinder {

    /**
     * The 0-based index, as text, of the first args[0] in input at or after the 0-based index args[1] (0 when
     * not given or negative); "-1" when it is not there.
     */
    public String find(String input, String[] args) {
        int from = args.length > 1 ? Math.max(0, Integer.parseInt(args[1])) : 0;
        return String.valueOf(input.indexOf(args[0], from));
    }
}
