package AltaVia;

/**
 * A value that can be copied field by field.
 */
public interface ValueObject {

	Object clone();
}
