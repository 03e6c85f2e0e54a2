package AltaVia;

/**
 * Tells a compact JWS (three base64url parts) from a compact JWE (five) and from anything else, such as
 * a JSON claims set.
 */
final class TokenClassifier {
  private TokenClassifier() {
  }

  /** Sets result to the number of parts when token is a compact JWS or JWE, else to 0. */
  public static void classify(String token, JwtTypeResult result) {
    int parts = 1;
    for (int i = 0; token != null && i < token.length(); i++) {
      char c = token.charAt(i);
      if (c == '.') {
        parts++;
      } else if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' || c > 'z') {
        parts = 0;
        break;
      }
    }
    result.setType(parts == 3 || parts == 5 ? parts : 0);
  }
}
