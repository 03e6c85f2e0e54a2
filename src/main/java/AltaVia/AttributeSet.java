package AltaVia;

/** A set of named attributes, as a path filter such as [@name='value'] reads them from a node. */
interface AttributeSet
{
	/** The attribute of that name (names ignore case), or null. */
	Attribute getAttribute(String name);
}
