package AltaVia;

import java.util.Arrays;

/**
 * An elliptic curve key: the curve (0 P-256, 1 P-384, 2 P-521, 10 secp256k1), the public point (x, y)
 * and, for a private key, d; each an unsigned big-endian integer.
 */
class EcKeyParams {
  private int curve;
  private byte[] x = FipsConfig.EMPTY_BYTES;
  private byte[] y = FipsConfig.EMPTY_BYTES;
  private byte[] d = FipsConfig.EMPTY_BYTES;

  public int getCurve() { return curve; }
  public void setCurve(int curve) { this.curve = curve; }
  public byte[] getX() { return x; }
  public byte[] getY() { return y; }
  public byte[] getD() { return d; }
  public void setX(byte[] b, int offset, int length) { x = Arrays.copyOfRange(b, offset, offset + length); }
  public void setY(byte[] b, int offset, int length) { y = Arrays.copyOfRange(b, offset, offset + length); }
  public void setD(byte[] b, int offset, int length) { d = Arrays.copyOfRange(b, offset, offset + length); }

  /** True when no public point is set. */
  public boolean isEmpty() { return x.length == 0 && y.length == 0; }

  /** True when the key has no private value. */
  public boolean isPublicOnly() { return d.length == 0; }

  public void copyFrom(EcKeyParams other) {
    curve = other.curve;
    x = other.x.clone();
    y = other.y.clone();
    d = other.d.clone();
  }

  public void clear() {
    curve = 0;
    x = y = d = FipsConfig.EMPTY_BYTES;
  }
}
