package AltaVia;

import java.util.ArrayList;

/**
 * A list of the parts of a statement, such as its options.
 */
public class ItemList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;
}
