package AltaVia;

/** A formatter of a feed of items, loaded by FormatterLoader.loadFeedFormatter. */
public interface FeedFormatter
{
}
