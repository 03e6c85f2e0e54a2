/*
 * Keeps OpenPGP defaults in static fields shared by all callers: the key id length, a version
 * header and four algorithm preference lists. The preference getters hand out copies and the
 * setters store a copy of the first length bytes, so no caller holds the stored arrays.
 * describePreferences turns an id list into names from the tables below.
 */
package AltaVia;

import java.util.Arrays;

/**
 * OpenPGP settings shared by every key manager, and the names of the algorithm ids (RFC 9580).
 */
final class PgpUtil
{
  /** Bytes of a key id as shown: 4 or 8. */
  static int keyIdLength = 8;
  private static String versionHeader = "";
  private static byte[] preferredSymmetric = {9, 8, 7, 3, 2};
  private static byte[] preferredAead = {9, 2, 7, 2};
  private static byte[] preferredHash = {10, 9, 8, 11, 2};
  private static byte[] preferredCompression = {2, 3, 1};
  /**
   * Each name table is indexed by id; an empty name marks an id that has no name here and is shown
   * as its number.
   */
  private static final String[] SYMMETRIC = {"Plaintext", "IDEA", "TripleDES", "CAST5", "Blowfish", "", "", "AES128", "AES192", "AES256", "Twofish", "Camellia128", "Camellia192", "Camellia256"};
  private static final String[] HASH = {"", "MD5", "SHA1", "RIPEMD160", "", "", "", "", "SHA256", "SHA384", "SHA512", "SHA224", "SHA3-256", "", "SHA3-512"};
  private static final String[] COMPRESSION = {"Uncompressed", "ZIP", "ZLIB", "BZIP2"};
  private static final String[] AEAD = {"", "EAX", "OCB", "GCM"};

  private PgpUtil()
  {
  }

  static String getVersionHeader()
  {
    return versionHeader;
  }

  static void setVersionHeader(String header)
  {
    versionHeader = header;
  }

  static byte[] getPreferredSymmetricAlgorithms()
  {
    return preferredSymmetric.clone();
  }

  /**
   * A length above the array's size pads the copy with zero ids; a negative one throws
   * NegativeArraySizeException.
   */
  static void setPreferredSymmetricAlgorithms(byte[] algorithms, int length)
  {
    preferredSymmetric = Arrays.copyOf(algorithms, length);
  }

  static byte[] getPreferredAeadAlgorithms()
  {
    return preferredAead.clone();
  }

  static void setPreferredAeadAlgorithms(byte[] algorithms, int length)
  {
    preferredAead = Arrays.copyOf(algorithms, length);
  }

  static byte[] getPreferredHashAlgorithms()
  {
    return preferredHash.clone();
  }

  static void setPreferredHashAlgorithms(byte[] algorithms, int length)
  {
    preferredHash = Arrays.copyOf(algorithms, length);
  }

  static byte[] getPreferredCompressionAlgorithms()
  {
    return preferredCompression.clone();
  }

  static void setPreferredCompressionAlgorithms(byte[] algorithms, int length)
  {
    preferredCompression = Arrays.copyOf(algorithms, length);
  }

  /**
   * The names of a preference subpacket's ids: 11 symmetric, 21 hash, 22 compression, 39 AEAD
   * (pairs of cipher and mode, as "AES256/OCB"). Unknown ids are shown as numbers.
   */
  static String describePreferences(int type, byte[] ids)
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < ids.length; i++) {
      // For type 39 an odd index is the mode paired with the cipher before it, so it joins with
      // "/" and takes its name from AEAD; any other id after the first is preceded by a comma.
      text.append(i == 0 ? "" : type == 39 && i % 2 == 1 ? "/" : ",");
      String[] names = type == 21 ? HASH : type == 22 ? COMPRESSION : type == 39 && i % 2 == 1 ? AEAD : SYMMETRIC;
      int id = ids[i] & 255;
      // Ids are read unsigned, and one past its table or with an empty name shows as its number:
      // type 21 with ids {8, 99} gives "SHA256,99".
      text.append(id < names.length && names[id].length() > 0 ? names[id] : "" + id);
    }
    return text.toString();
  }

  static String getErrorMessage(int code)
  {
    return code == 114 ? "Key not found." : "OpenPGP error " + code + ".";
  }
}
