package AltaVia;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64url without padding (RFC 4648 section 5), the encoding of JOSE, to and from a TextBuffer.
 */
final class Base64UrlCodec {
  private Base64UrlCodec() {
  }

  /** Appends the encoding of length bytes of data from offset to out. */
  public static void encode(byte[] data, int offset, int length, TextBuffer out) {
    out.append(Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(data, offset, offset + length)));
  }

  /** Appends the bytes that text encodes to out. */
  public static void decode(String text, TextBuffer out) {
    out.append(Base64.getUrlDecoder().decode(text));
  }
}
