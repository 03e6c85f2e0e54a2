package AltaVia;

/** An item that QueryTreeBuilder files into its groups and lists. */
class QueryItem
{
}
