package AltaVia;

/**
 * Lists of small numbers as bytes and as text.
 */
final class ByteUtil
{
  private ByteUtil()
  {
  }

  /** Each value as bits / 8 big-endian bytes. */
  static byte[] pack(int bits, int[] values)
  {
    int size = bits / 8;
    byte[] out = new byte[values.length * size];
    for (int i = 0; i < out.length; i++) {
      out[i] = (byte)(values[i / size] >>> (8 * (size - 1 - i % size)));
    }
    return out;
  }

  /** The unsigned values of bits / 8 big-endian bytes each. */
  static int[] unpack(int bits, byte[] data)
  {
    int size = bits / 8;
    int[] values = new int[data.length / size];
    for (int i = 0; i < values.length * size; i++) {
      values[i / size] = values[i / size] << 8 | data[i] & 255;
    }
    return values;
  }

  /** "1,2,3". */
  static String joinValues(int[] values)
  {
    StringBuilder text = new StringBuilder();
    for (int value : values) {
      text.append(text.length() > 0 ? "," : "").append(value);
    }
    return text.toString();
  }

  /** The numbers of a list separated by commas or spaces. */
  static int[] parseValues(String text)
  {
    String trimmed = text == null ? "" : text.trim();
    if (trimmed.isEmpty()) {
      return new int[0];
    }
    String[] parts = trimmed.split("[,\\s]+");
    int[] values = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      values[i] = Integer.parseInt(parts[i]);
    }
    return values;
  }
}
