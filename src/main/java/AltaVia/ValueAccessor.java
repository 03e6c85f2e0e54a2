package AltaVia;

/**
 * A node that carries an int besides its value.
 */
public interface ValueAccessor {
    /**
     * The int carried besides the node's value; each implementer decides its meaning.
     */
    int getIntValue();
}
