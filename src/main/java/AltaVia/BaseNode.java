package AltaVia;

/** Base of the package's small value beans; a bean can be copied with clone(). */
public class BaseNode implements Cloneable
{
}
