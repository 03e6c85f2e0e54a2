/*
 * Builds OAuth JWT bearer assertions with JwtAssertionBuilder and checks each one with JDK crypto
 * instead of the builder's own code. settings fills the fields the cases share. verifies checks an
 * RSA or EC signature over the first two segments, and the HS256 case recomputes the HMAC
 * directly. The RSA key comes from a PKCS12 file that keytool writes at run time, and the EC key
 * is passed as a PEM blob.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OAuth JWT bearer assertion, each signature checked with the JDK. */
class JwtAssertionBuilderTest {

    /**
     * issuedAt 1700000000 plus lifetimeSeconds 3600 gives the exp of 1700003600 expected in the
     * HS256 payload.
     */
    static JwtSettings settings(String algorithm) {
        JwtSettings s = new JwtSettings();
        s.algorithm = algorithm;
        s.issuer = "client1";
        s.audience = "https://login.example/token";
        s.issuedAt = 1700000000L;
        s.lifetimeSeconds = 3600;
        return s;
    }

    /**
     * The signing input is the ASCII text "header.payload", and the third segment is the base64url
     * signature.
     */
    static boolean verifies(String jdkAlgorithm, PublicKey key, String token) throws Exception {
        String[] p = token.split("\\.");
        Signature v = Signature.getInstance(jdkAlgorithm);
        v.initVerify(key);
        v.update((p[0] + "." + p[1]).getBytes());
        return v.verify(Base64.getUrlDecoder().decode(p[2]));
    }

    @Test
    void buildsAnHs256Assertion() throws Exception {
        JwtSettings s = settings("HS256");
        s.signingKey = "secret";
        // An entry in the claims map overrides the issuer. The payload keeps aud, iat and exp
        // first and ends with "iss":"client2".
        s.claims.put("iss", "client2");
        String[] p = JwtAssertionBuilder.build(s).split("\\.");
        assertEquals("{\"typ\":\"JWT\",\"alg\":\"HS256\"}", new String(Base64.getUrlDecoder().decode(p[0])));
        // No iss from settings appears in this payload; the map's value replaces it.
        assertEquals("{\"aud\":\"https://login.example/token\",\"iat\":1700000000,\"exp\":1700003600,\"iss\":\"client2\"}",
            new String(Base64.getUrlDecoder().decode(p[1])));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA256"));
        assertArrayEquals(mac.doFinal((p[0] + "." + p[1]).getBytes()), Base64.getUrlDecoder().decode(p[2]));
    }

    @Test
    void signsRs256FromAPfxFileAndEs256FromAPemKey(@TempDir Path dir) throws Exception {
        Path pfx = dir.resolve("client.pfx");
        // Runs the current JDK's keytool to write a 2048-bit RSA pair under alias "c" into a
        // PKCS12 file. Both the store and key passwords are "secret".
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "c",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=client1", "-storetype", "PKCS12", "-keystore", pfx.toString(),
            "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // keytool must exit with 0 before the file is loaded, or the KeyStore load would read a
        // missing or partial file.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(pfx)) {
            ks.load(in, "secret".toCharArray());
        }
        JwtSettings s = settings("RS256");
        s.certType = CertificateLoader.PFX_FILE;
        s.certificate = pfx.toString();
        s.certPassword = "secret";
        // The subject matches the -dname given to keytool, so the loader can pick this certificate
        // in the file.
        s.certSubject = "CN=client1";
        assertTrue(verifies("SHA256withRSA", ks.getCertificate("c").getPublicKey(), JwtAssertionBuilder.build(s)));

        KeyPair ec = JwtProcessorTest.keys("EC", 256);
        s = settings("ES256");
        s.certType = CertificateLoader.PEM_BLOB;
        s.certificate = JwtProcessorTest.pem(ec.getPrivate());
        String token = JwtAssertionBuilder.build(s);
        // An ES256 signature is 64 bytes, two 32-byte values side by side, so verification uses
        // the JDK's P1363 format and not DER.
        assertEquals(64, Base64.getUrlDecoder().decode(token.split("\\.")[2]).length);
        assertTrue(verifies("SHA256withECDSAinP1363Format", ec.getPublic(), token));
    }
}
