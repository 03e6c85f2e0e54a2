/*
 * Builds a signed JWT assertion from JwtSettings. The static build call makes a one-off builder,
 * which checks that the chosen algorithm's key or certificate settings are present,
 * base64url-encodes the compact JSON header and claims, signs "header.claims", and appends the
 * base64url signature. The algorithm's position in ALGORITHMS picks the signer: indexes 0-2 use
 * HMAC, 3-5 RSA and 6-8 ECDSA, each with its own hash id. A missing issuer, key or certificate and
 * any signer failure surface as MetadataException.
 */
package AltaVia;

import java.util.Hashtable;

public class JwtAssertionBuilder {
   /**
    * Order matters: buildAssertion and each sign method switch on the index into this array, not
    * on the name.
    */
   private static final String[] ALGORITHMS = new String[]{"HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512"};
   private JwtSettings settings;

   private JwtAssertionBuilder(JwtSettings settings) {
      this.settings = settings;
   }

   public static String build(JwtSettings settings) throws MetadataException {
      return (new JwtAssertionBuilder(settings)).buildAssertion();
   }

   private static int algorithmIndex(String algorithm) throws MetadataException {
      // An algorithm name not in ALGORITHMS ends here with an exception, before any JSON is built.
      int index = StringUtils.indexOf(ALGORITHMS, algorithm);
      if (index == -1) {
         throw ExceptionFactory.create("Unknown JWT signature algorithm.");
      } else {
         return index;
      }
   }

   private byte[] signHmac(String data, String key, int algorithm) throws MetadataException {
      try {
         HmacSigner signer = new HmacSigner();
         if (algorithm == 0) {
            signer.setHashId(13);
         } else if (algorithm == 1) {
            signer.setHashId(14);
         } else if (algorithm == 2) {
            signer.setHashId(15);
         }

         signer.setUrlSafe(false);
         // The shared secret becomes bytes through HeaderUtil.toBytes; the signature comes back as
         // raw bytes and buildAssertion base64url-encodes it.
         signer.setKey(HeaderUtil.toBytes(key));
         signer.setData(data);
         signer.sign();
         return signer.getResult();
      } catch (Exception e) {
         throw ExceptionFactory.wrap(e, "Could not sign the JWT assertion: {0}", StringUtils.getMessage(e));
      }
   }

   private byte[] signRsa(String data, int certType, String certificate, String password, String subject, int algorithm) throws MetadataException {
      try {
         RsaSigner signer = new RsaSigner(null, new Object());
         if (algorithm == 3) {
            signer.setHashId(2);
         } else if (algorithm == 4) {
            signer.setHashId(3);
         } else if (algorithm == 5) {
            signer.setHashId(4);
         }

         // Without a password the certificate is opened through initWithOptions, with an empty
         // password and an extra option string; with a password it is opened through plain init.
         if (StringUtils.isNullOrEmpty(password)) {
            signer.initWithOptions(certType, certificate, "", subject, "UseInternalSecurityAPI=true");
         } else {
            signer.init(certType, certificate, password, subject);
         }

         signer.setData(data);
         signer.sign();
         return signer.getResult();
      } catch (Exception e) {
         throw ExceptionFactory.wrap(e, "Could not sign the JWT assertion: {0}", StringUtils.getMessage(e));
      }
   }

   private byte[] signEcdsa(String data, int certType, String certificate, String password, String subject, int algorithm) throws MetadataException {
      try {
         // ECDSA loads the certificate separately and hands only its key to the signer, using the
         // same password rule as RSA.
         CertificateLoader loader = new CertificateLoader();
         if (StringUtils.isNullOrEmpty(password)) {
            loader.loadWithOptions(certType, certificate, "", subject, "UseInternalSecurityAPI=true");
         } else {
            loader.load(certType, certificate, password, subject);
         }

         EcSigner signer = new EcSigner();
         if (algorithm == 6) {
            signer.setHashId(2);
         } else if (algorithm == 7) {
            signer.setHashId(3);
         } else if (algorithm == 8) {
            signer.setHashId(4);
         }

         signer.setKey(loader.getKey());
         signer.setData(data);
         signer.sign();
         return signer.getResult();
      } catch (Exception e) {
         throw ExceptionFactory.wrap(e, "Could not sign the JWT assertion: {0}", StringUtils.getMessage(e));
      }
   }

   private String buildHeader() throws MetadataException {
      JsonBuilder json = new JsonBuilder();
      json.setPretty(false);
      this.addClaim(json, "typ", "JWT");
      this.addClaim(json, "alg", this.settings.getAlgorithm());
      Hashtable headers = this.settings.getHeaders();

      // Extra headers from the settings follow typ and alg, in the key order that sortedKeys
      // returns; addClaim drops null or empty values.
      for (String name : StringUtils.sortedKeys(headers, true)) {
         this.addClaim(json, name, headers.get(name));
      }

      return json.toString();
   }

   private String buildClaims() throws MetadataException {
      JsonBuilder json = new JsonBuilder();
      json.setPretty(false);
      int lifetime = this.settings.getLifetimeSeconds();
      // Current time in whole seconds since the epoch; a preset issued-at value replaces it when
      // that value is positive.
      long now = System.currentTimeMillis() / 1000L;
      if (this.settings.getIssuedAt() > 0L) {
         now = this.settings.getIssuedAt();
      }

      // The issuer is checked before any claim is added; every other claim is left out when blank.
      if (StringUtils.isNullOrEmpty(this.settings.getIssuer())) {
         throw ExceptionFactory.create("The OAuthJWTIssuer property must be specified.");
      } else {
         if (!StringUtils.isNullOrEmpty(this.settings.getScope())) {
            this.addClaim(json, "scope", this.settings.getScope());
         }

         if (!StringUtils.isNullOrEmpty(this.settings.getAudience())) {
            this.addClaim(json, "aud", this.settings.getAudience());
         }

         long issuedAt = now;
         // Example: now 1000 and a lifetime of 3600 give iat 1000 and exp 4600. Expiration is
         // computed here, so an OAuthJWTIssuedAt override below does not move it. Each override
         // receives the computed value as its default.
         long expiration = now + lifetime;
         if (this.settings.getSettings() != null) {
            issuedAt = StringUtils.toLong(this.settings.getSettings().get("OAuthJWTIssuedAt"), issuedAt);
            expiration = StringUtils.toLong(this.settings.getSettings().get("OAuthJWTExpiration"), expiration);
         }

         this.addClaim(json, "iss", this.settings.getIssuer());
         this.addClaim(json, "iat", issuedAt);
         this.addClaim(json, "exp", expiration);
         this.addClaim(json, "sub", this.settings.getSubject());
         Hashtable claims = this.settings.getClaims();

         for (String name : StringUtils.sortedKeys(claims, true)) {
            Object value = claims.get(name);
            this.addClaim(json, name, value);
         }

         return json.toString();
      }
   }

   private void addClaim(JsonBuilder json, String name, Object value) throws MetadataException {
      // Skips null values and empty strings, so optional settings left blank produce no claim.
      if (value != null && (!(value instanceof String) || !StringUtils.isNullOrEmpty(value.toString()))) {
         // The JSON type follows the Java type: String, Boolean, values that Checks.isInteger
         // accepts become numbers, and anything else is OTHER. The value itself is always passed
         // as its toString text.
         int valueType;
         if (value instanceof String) {
            valueType = JsonValueType.STRING;
         } else if (value instanceof Boolean) {
            valueType = JsonValueType.BOOLEAN;
         } else if (Checks.isInteger(value)) {
            valueType = JsonValueType.NUMBER;
         } else {
            valueType = JsonValueType.OTHER;
         }

         json.add("/json/" + name, value.toString(), valueType);
      }
   }

   private String buildAssertion() throws MetadataException {
      int certType = this.settings.getCertType();
      String certificate = this.settings.getCertificate();
      String password = this.settings.getCertPassword();
      String subject = this.settings.getCertSubject();
      int algorithm = algorithmIndex(this.settings.getAlgorithm());
      String key = this.settings.getSigningKey();
      switch(algorithm) {
      case 0:
      case 1:
      case 2:
         // HMAC needs only the signing key; certificate settings are not checked for indexes 0-2.
         if (StringUtils.isNullOrEmpty(key)) {
            throw ExceptionFactory.create("The OAuthJWTEncryptionKey must be specified when using an HMAC signature.");
         }
         break;
      default:
         // RSA and ECDSA need a certificate type of zero or more, plus a certificate and a
         // subject; the password may be empty.
         if (certType < 0) {
            throw ExceptionFactory.create("The OAuthJWTCertType must be specified.");
         }

         if (StringUtils.isNullOrEmpty(certificate) || StringUtils.isNullOrEmpty(subject)) {
            throw ExceptionFactory.create("The OAuthJWTCert and OAuthJWTCertSubject properties must be specified when using a signing certificate.");
         }
      }

      // Header and claims are built only after validation, so a missing key or certificate fails
      // before the issuer check in buildClaims.
      String header = StringUtils.base64UrlEncode(HeaderUtil.toBytes(this.buildHeader()));
      String claims = StringUtils.base64UrlEncode(HeaderUtil.toBytes(this.buildClaims()));
      String signingInput = header + "." + claims;
      // Every index from 0 to 8 assigns a signature below, because algorithmIndex has already
      // rejected any other value.
      byte[] signature = null;
      switch(algorithm) {
      case 0:
      case 1:
      case 2:
         signature = this.signHmac(signingInput, key, algorithm);
         break;
      case 3:
      case 4:
      case 5:
         signature = this.signRsa(signingInput, certType, certificate, password, subject, algorithm);
         break;
      case 6:
      case 7:
      case 8:
         signature = this.signEcdsa(signingInput, certType, certificate, password, subject, algorithm);
         break;
      }

      String encodedSignature = StringUtils.base64UrlEncode(signature);
      // The result has the compact form header.claims.signature, with each part base64url-encoded.
      return header + "." + claims + "." + encodedSignature;
   }
}
