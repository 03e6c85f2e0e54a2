package AltaVia;

/**
 * Connection settings that bring their own formatters for the values a cursor reads.
 */
public interface FormatSettings {

  /** The formatter of CHAR and VARCHAR values. */
  ValueFormatter getCharFormatter();

  /** The formatter that turns other values into text and back into the type asked for. */
  ValueFormatter getValueFormatter();
}
