package AltaVia;

import java.util.Hashtable;
import java.util.Map;

/**
 * What an OAuth JWT bearer assertion (RFC 7523) is made from: the signature algorithm (HS256 ... ES512)
 * with its HMAC key or signing certificate (a CertificateLoader store), the claims and extra header
 * fields, and the connection settings, which may fix OAuthJWTIssuedAt and OAuthJWTExpiration.
 */
class JwtSettings {
   public String algorithm;
   public String issuer;
   public String subject;
   public String audience;
   public String scope;
   /** Seconds from the issue time to the expiration time. */
   public int lifetimeSeconds;
   /** The issue time in seconds since 1970; 0 for now. */
   public long issuedAt;
   public Hashtable headers = new Hashtable();
   public Hashtable claims = new Hashtable();
   public Map<String, String> settings;
   public String signingKey;
   public int certType = -1;
   public String certificate;
   public String certPassword;
   public String certSubject = "*";

   public String getAlgorithm() { return algorithm; }
   public String getIssuer() { return issuer; }
   public String getSubject() { return subject; }
   public String getAudience() { return audience; }
   public String getScope() { return scope; }
   public int getLifetimeSeconds() { return lifetimeSeconds; }
   public long getIssuedAt() { return issuedAt; }
   public Hashtable getHeaders() { return headers; }
   public Hashtable getClaims() { return claims; }
   public Map<String, String> getSettings() { return settings; }
   public String getSigningKey() { return signingKey; }
   public int getCertType() { return certType; }
   public String getCertificate() { return certificate; }
   public String getCertPassword() { return certPassword; }
   public String getCertSubject() { return certSubject; }
}
