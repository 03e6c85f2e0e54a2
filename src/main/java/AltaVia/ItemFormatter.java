package AltaVia;

/** A formatter of a whole item, loaded by FormatterLoader.loadItemFormatter. */
public interface ItemFormatter
{
}
