package AltaVia;

/**
 * A side of a comparison as an API filter writes it: a column's name, a number, or a string's text without its
 * quotes (doubled quotes kept).
 */
public class SqlFragment {

    public final String text;
    /** True for a string value, which the filter writes in quotes. */
    public final boolean quoted;

    public SqlFragment(String text, boolean quoted) {
        this.text = text;
        this.quoted = quoted;
    }
}
