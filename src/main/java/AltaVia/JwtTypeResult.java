package AltaVia;

/**
 * What TokenClassifier found a token to be: 3 a compact JWS, 5 a compact JWE, 0 neither.
 */
class JwtTypeResult {
  private int type;

  public int getType() { return type; }
  public void setType(int type) { this.type = type; }
}
