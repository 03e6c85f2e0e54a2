package AltaVia;

/** Where an EntryHandler writes the entries it handles. */
public interface Sink
{
}
