package AltaVia;

/** An item a query context holds by name. */
public interface ContextItem
{
}
