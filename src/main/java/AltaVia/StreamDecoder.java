package AltaVia;

/**
 * Base of the decoders that turn compressed input into output a step at a time: decode() is
 * called until it answers true, and state keeps the step it stopped at.
 */
abstract class StreamDecoder
{
  protected int state = 0;
  protected BitInput input;
  protected OutputSink output;

  /**
   * Sets where the compressed data comes from and where the decoded bytes go.
   */
  public void open(BitInput input, OutputSink output)
  {
    this.input = input;
    this.output = output;
  }

  /**
   * Decodes what the input holds.
   *
   * @return true when the end of the compressed data was reached
   */
  protected abstract boolean decode();

  /**
   * Tells the decoder that no more input will come.
   */
  public abstract void finish();
}
