package AltaVia;

/** One named value of an AttributeSet. */
interface Attribute
{
	String getValue();
}
