package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the archive coders (the 7-Zip coder model): a coder reads its input streams and writes
 * its output streams, set up from the coder properties of its archive header.
 */
abstract class AbstractStreamTransform {
  /** The coder id, as the archive names it (0x06F10701 for AES-256 + SHA-256). */
  final long coderId;
  /** The archive password, for the coders that need one. */
  String password;
  /** The coder's input and output streams, by index. */
  final List<InputSource> inputs = new ArrayList<>();
  final List<OutputSink> outputs = new ArrayList<>();

  protected AbstractStreamTransform(long coderId) {
    this.coderId = coderId;
  }

  /** The input at index, read until the buffer is full or the input ends (a stream may return fewer bytes). */
  protected InputSource openInput(int index) {
    InputSource source = inputs.get(index);
    return (buffer, offset, count) -> {
      int n = 0;
      int r;
      while (n < count && (r = source.read(buffer, offset + n, count - n)) > 0) {
        n += r;
      }
      return n > 0 ? n : -1;
    };
  }

  protected OutputSink openOutput(int index) {
    return outputs.get(index);
  }

  /** Reads all of the input and writes the result. */
  public abstract void transform() throws JoseException;

  /** Whether the coder can work on a stream without seeing all of it first. */
  public abstract boolean isStreamable();

  /** Takes the coder properties from the archive header. */
  public abstract void parseHeader(byte[] header);
}
