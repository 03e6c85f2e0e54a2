/*
 * Holds a JWE header object and four text buffers for the encrypted key, IV, ciphertext and tag;
 * reset() empties all five in place so one instance can be reused.
 */
package AltaVia;

class JwtBuffers {

  public JweHeader header;
  public TextBuffer encryptedKey;
  public TextBuffer iv;
  public TextBuffer cipherText;
  public TextBuffer tag;

  public JwtBuffers() {
    header = new JweHeader();
    encryptedKey = new TextBuffer();
    iv = new TextBuffer();
    cipherText = new TextBuffer();
    tag = new TextBuffer();
  }

  public void reset() {
    header.reset();
    encryptedKey.clear();
    iv.clear();
    cipherText.clear();
    tag.clear();
  }

 }
