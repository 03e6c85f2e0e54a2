/*
 * Round-trips claims through JwtProcessor, either signed and verified, encrypted and decrypted, or
 * nested, and checks the tokens against JDK and Bouncy Castle primitives where their layout is
 * known. Every processor reports claims through a listener whose onClaim fills the shared claims
 * map, so tests clear it before a run whose output they check. Settings go in through setters or
 * as "Name=value" strings to config, which also reads OutputMessage, IsEncrypted and IsSigned
 * back. Failures surface as JoseException codes: 303 for claim time, 304 for issuer, 306 for a
 * signature that does not check out and 307 for a failed decryption.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.agreement.kdf.ConcatenationKDFGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESWrapEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** JWT claims signed or encrypted, nested, then verified or decrypted and checked. */
class JwtProcessorTest {
    /**
     * Filled by onClaim of each processor this instance makes. Values are kept as strings, such as
     * exp as "1300819380".
     */
    final Map<String, String> claims = new HashMap<>();

    /**
     * Every callback but onClaim does nothing, and the constructor's second argument is null.
     */
    JwtProcessor processor() {
        return new JwtProcessor(new SourceListener() {
            public void onRowId(int index, String rowid) {}
            public void setColumnValue(String colname, String value, int scale) {}
            public void addColumnValue(String colname, String value, int scale) {}
            public void setColumn(String colname, String value) {}
            public void setFlavor(String flavor, String value) {}
            public void onError(int code, String message) {}
            public void onClaim(String name, String value, int type) { claims.put(name, value); }
        }, null);
    }

    /**
     * Each call makes a fresh pair, so two calls give unrelated keys, which is how the tests get a
     * wrong key.
     */
    static KeyPair keys(String algorithm, int size) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
        g.initialize(size);
        return g.generateKeyPair();
    }

    /**
     * Wraps the key's standard encoding (X.509 for public keys, PKCS#8 for private ones) as MIME
     * base64 between generic BEGIN KEY and END KEY lines.
     */
    static String pem(Key key) {
        return "-----BEGIN KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded()) + "\n-----END KEY-----\n";
    }

    /**
     * Decodes segment i of a compact token as base64url text, for example the header at index 0.
     */
    static String part(String token, int i) {
        return new String(Base64.getUrlDecoder().decode(token.split("\\.")[i]));
    }

    /**
     * Signs a fixed claim set (iss "joe", the given exp, aud "a;b") and returns the compact token
     * read from OutputMessage.
     */
    String sign(int signingId, byte[] key, String exp) {
        JwtProcessor p = processor();
        p.setIssClaim("joe");
        p.setExpClaim(exp);
        p.setAudClaim("a;b");
        p.setSigningId(signingId);
        p.setKey(key);
        p.sign();
        return p.config("OutputMessage");
    }

    /**
     * Each setting is applied before the key and token are set, then verify runs. It throws
     * JoseException on failure; found claims go to the claims map.
     */
    void verify(int signingId, byte[] key, String token, String... settings) {
        JwtProcessor p = processor();
        for (String s : settings) p.config(s);
        p.setSigningId(signingId);
        p.setKey(key);
        p.config("InputMessage=" + token);
        p.verify();
    }

    @Test
    void signsAndVerifiesWithHs256Rs256AndEs256() throws Exception {
        byte[] secret = "0123456789abcdef0123456789abcdef".getBytes();
        // The exp lies in the past, yet the verify below accepts it, because the claim time is
        // checked only when asked.
        String token = sign(0, secret, "1300819380");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        String[] parts = token.split("\\.");
        // An HMAC-SHA256 over "header.payload" with the same secret must equal the third segment,
        // so signing id 0 is plain HS256.
        assertArrayEquals(mac.doFinal((parts[0] + "." + parts[1]).getBytes()), Base64.getUrlDecoder().decode(parts[2]));
        assertEquals("{\"alg\":\"HS256\"}", part(token, 0));
        verify(0, secret, token);
        assertEquals("joe", claims.get("iss"));
        assertEquals("1300819380", claims.get("exp"));
        // aud "a;b" comes back as one unsplit string.
        assertEquals("a;b", claims.get("aud"));

        // Id 3 is tried with a 2048-bit RSA pair and id 6 with a 256-bit EC pair. Signing takes
        // the raw private encoding, and verification takes the public key as PEM text.
        for (int id : new int[] {3, 6}) {
            KeyPair kp = keys(id == 3 ? "RSA" : "EC", id == 3 ? 2048 : 256);
            claims.clear();
            token = sign(id, kp.getPrivate().getEncoded(), "1300819380");
            verify(id, pem(kp.getPublic()).getBytes(), token);
            assertEquals("joe", claims.get("iss"));
            byte[] other = keys(id == 3 ? "RSA" : "EC", id == 3 ? 2048 : 256).getPublic().getEncoded();
            String signed = token;
            // The public key of another fresh pair must fail with 306. signed and other are
            // effectively final copies for the lambda.
            assertEquals(306, assertThrows(JoseException.class, () -> verify(id, other, signed)).getCode());
        }
    }

    @Test
    void refusesExpiredTokensAndUnexpectedClaims() {
        byte[] secret = "0123456789abcdef0123456789abcdef".getBytes();
        // exp is one minute before now, in epoch seconds.
        String token = sign(0, secret, "" + (System.currentTimeMillis() / 1000 - 60));
        verify(0, secret, token);
        assertEquals(303, assertThrows(JoseException.class, () -> verify(0, secret, token, "ValidateClaimTime=true")).getCode());
        assertEquals(304, assertThrows(JoseException.class, () -> verify(0, secret, token, "ExpectedIssuer=bob")).getCode());
        // The same token and secret under signing id 1 also fail with 306.
        assertEquals(306, assertThrows(JoseException.class, () -> verify(1, secret, token)).getCode());
    }

    @Test
    void encryptsAndDecryptsWithDirAndRsaOaep() throws Exception {
        KeyPair rsa = keys("RSA", 2048);
        byte[] aes = "0123456789abcdef".getBytes();
        // Id 6 uses the 16-byte AES key directly ("dir"), and id 1 is RSA-OAEP with a PEM public
        // key, as the header assertion shows.
        for (int alg : new int[] {6, 1}) {
            JwtProcessor p = processor();
            p.setIssClaim("joe");
            p.setEncryptionId(alg);
            // For dir, enc comes from the added header. RSA-OAEP without one falls back to
            // A128CBC-HS256.
            if (alg == 6) p.addHeader("enc", "A128GCM", 2); else p.setEncryptionKey(pem(rsa.getPublic()));
            if (alg == 6) p.setKey(aes);
            p.encrypt();
            String token = p.config("OutputMessage");
            assertEquals(alg == 6 ? "{\"alg\":\"dir\",\"enc\":\"A128GCM\"}" : "{\"alg\":\"RSA-OAEP\",\"enc\":\"A128CBC-HS256\"}", part(token, 0));

            claims.clear();
            JwtProcessor q = processor();
            q.setEncryptionId(alg);
            if (alg == 6) q.setKey(aes); else q.setEncryptionKey(pem(rsa.getPrivate()));
            q.config("InputMessage=" + token);
            q.decrypt();
            assertEquals("joe", claims.get("iss"));
            assertEquals("true", q.config("IsEncrypted"));

            JwtProcessor wrong = processor();
            wrong.setEncryptionId(alg);
            // A different 16-byte key or another RSA private key must make decryption fail with
            // 307.
            if (alg == 6) wrong.setKey("fedcba9876543210".getBytes()); else wrong.setEncryptionKey(pem(keys("RSA", 2048).getPrivate()));
            wrong.config("InputMessage=" + token);
            assertEquals(307, assertThrows(JoseException.class, wrong::decrypt).getCode());
        }
    }

    @Test
    void signsThenEncryptsAndDecryptsThenVerifies() throws Exception {
        KeyPair ec = keys("EC", 256);
        JwtProcessor p = processor();
        // The claims are given as raw JSON in InputMessage. They are signed with an EC key (id 6)
        // and then wrapped under a 16-byte key with A128KW (id 3).
        p.config("InputMessage={\"iss\":\"joe\",\"scope\":\"read\"}");
        p.setSigningId(6);
        p.setKey(ec.getPrivate().getEncoded());
        p.setEncryptionId(3);
        p.setEncryptionKey("0123456789abcdef");
        p.signAndEncrypt();
        String token = p.config("OutputMessage");
        // The outer header carries cty "JWT", marking the payload as a signed token.
        assertEquals("{\"alg\":\"A128KW\",\"enc\":\"A128CBC-HS256\",\"cty\":\"JWT\"}", part(token, 0));
        // signAndEncrypt leaves InputMessage as it was; the result is only in OutputMessage.
        assertEquals("{\"iss\":\"joe\",\"scope\":\"read\"}", p.config("InputMessage"));

        JwtProcessor q = processor();
        q.setSigningId(6);
        // Here the verifier takes the public key's raw X.509 encoding, where the earlier test
        // passed PEM.
        q.setKey(ec.getPublic().getEncoded());
        q.setEncryptionId(3);
        q.setEncryptionKey("0123456789abcdef");
        q.config("InputMessage=" + token);
        q.decryptAndVerify();
        assertEquals("joe", claims.get("iss"));
        assertEquals("read", claims.get("scope"));
        // Claims of the inner token reach the listener, and IsSigned reads "true".
        assertEquals("true", q.config("IsSigned"));
    }

    /**
     * Encrypts {"iss":"joe"} under the given id and key text. Settings are applied first, so they
     * can set options such as CompressionAlgorithm.
     */
    String encrypt(int alg, String key, String... settings) {
        JwtProcessor p = processor();
        for (String s : settings) p.config(s);
        p.setIssClaim("joe");
        p.setEncryptionId(alg);
        p.setEncryptionKey(key);
        p.encrypt();
        return p.config("OutputMessage");
    }

    void decrypt(int alg, String key, String token) {
        JwtProcessor q = processor();
        q.setEncryptionId(alg);
        q.setEncryptionKey(key);
        q.config("InputMessage=" + token);
        q.decrypt();
    }

    @Test
    void encryptsAndDecryptsWithEcdhEsAndPbes2() throws Exception {
        KeyPair ec = keys("EC", 256);
        Base64.Decoder d = Base64.getUrlDecoder();
        // Id 8 is ECDH-ES+A128KW with the EC public key, and id 14 is PBES2-HS256+A128KW with the
        // password "secret". Both use enc A128GCM, and PartyUInfo and PBES2Count are set for
        // either id.
        for (int alg : new int[] {8, 14}) {
            JwtProcessor p = processor();
            p.setIssClaim("joe");
            p.setEncryptionId(alg);
            p.addHeader("enc", "A128GCM", 2);
            p.setEncryptionKey(alg == 8 ? pem(ec.getPublic()) : "secret");
            p.config("PartyUInfo=Alice");
            p.config("PBES2Count=1000");
            p.encrypt();
            String token = p.config("OutputMessage");
            String[] parts = token.split("\\.");
            String header = part(token, 0);
            // A128KW needs a 16-byte key-encryption key. Each branch derives it apart from
            // JwtProcessor, from the header values alone.
            byte[] kek = new byte[16];
            if (alg == 8) {
                // Bouncy Castle's ECDH and Concat KDF with the header's ephemeral key and apu
                assertTrue(header.contains("\"apu\":\"QWxpY2U\""), header);
                // Rebuilds the ephemeral public key from the header's x and y, using the recipient
                // key's curve parameters.
                ECPublicKey epk = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                        new ECPoint(new BigInteger(1, member(header, "x")), new BigInteger(1, member(header, "y"))),
                        ((ECPublicKey) ec.getPublic()).getParams()));
                KeyAgreement ka = KeyAgreement.getInstance("ECDH", new BouncyCastleProvider());
                ka.init(ec.getPrivate());
                ka.doPhase(epk, true);
                ConcatenationKDFGenerator kdf = new ConcatenationKDFGenerator(new SHA256Digest());
                // Concat KDF other info, 35 bytes: length 14 and "ECDH-ES+A128KW", length 5 and
                // "Alice", length 0 for an empty apv, then 128 for the key bits. That is
                // 4+14+4+5+4+4 = 35.
                kdf.init(new KDFParameters(ka.generateSecret(), ByteBuffer.allocate(35).putInt(14).put("ECDH-ES+A128KW".getBytes())
                        .putInt(5).put("Alice".getBytes()).putInt(0).putInt(128).array()));
                kdf.generateBytes(kek, 0, 16);
            } else {
                // Bouncy Castle's PBKDF2 with the salt "PBES2-HS256+A128KW", 0, p2s
                assertTrue(header.contains("\"p2c\":1000"), header);
                PKCS5S2ParametersGenerator pbkdf2 = new PKCS5S2ParametersGenerator(new SHA256Digest());
                // The salt is the 18-byte algorithm name, a zero byte, then the decoded p2s.
                // 18+1+16 = 35, so the buffer fits a 16-byte p2s exactly.
                pbkdf2.init("secret".getBytes(), ByteBuffer.allocate(35).put("PBES2-HS256+A128KW".getBytes()).put((byte) 0)
                        .put(member(header, "p2s")).array(), 1000);
                // 1000 iterations, matching p2c, with a 128-bit output.
                kek = ((KeyParameter) pbkdf2.generateDerivedParameters(128)).getKey();
            }
            AESWrapEngine wrap = new AESWrapEngine();
            // false puts the wrap engine in unwrap mode. Segment 1, the encrypted key, unwraps
            // into the content key.
            wrap.init(false, new KeyParameter(kek));
            byte[] encryptedKey = d.decode(parts[1]);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrap.unwrap(encryptedKey, 0, encryptedKey.length), "AES"),
                    new GCMParameterSpec(128, d.decode(parts[2])));
            // The AAD is the protected header segment as ASCII text, exactly as it stands in the
            // token.
            gcm.updateAAD(parts[0].getBytes());
            // JDK GCM takes the ciphertext and then the tag (segment 4), and yields the plaintext
            // only if the tag checks.
            gcm.update(d.decode(parts[3]));
            assertEquals("{\"iss\":\"joe\"}", new String(gcm.doFinal(d.decode(parts[4]))));

            claims.clear();
            decrypt(alg, alg == 8 ? pem(ec.getPrivate()) : "secret", token);
            assertEquals("joe", claims.get("iss"));
            // Another EC private key, or the password "wrong", must fail with 307.
            String wrong = alg == 8 ? pem(keys("EC", 256).getPrivate()) : "wrong";
            assertEquals(307, assertThrows(JoseException.class, () -> decrypt(alg, wrong, token)).getCode());
        }
    }

    @Test
    void failsAnRsa15TokenForAnotherKeyAsOneWithAWrongTag() throws Exception {
        KeyPair rsa = keys("RSA", 2048);
        String token = encrypt(0, pem(rsa.getPublic()));
        // Index of the first character of the tag segment. Swapping it between 'A' and 'B' changes
        // the top bits of the first tag byte.
        int tag = token.lastIndexOf('.') + 1;
        String changedTag = token.substring(0, tag) + (token.charAt(tag) == 'A' ? 'B' : 'A') + token.substring(tag + 1);
        claims.clear();
        decrypt(0, pem(rsa.getPrivate()), token);
        assertEquals("joe", claims.get("iss"));
        String wrongTag = assertThrows(JoseException.class, () -> decrypt(0, pem(rsa.getPrivate()), changedTag)).getMessage();
        String other = pem(keys("RSA", 2048).getPrivate());
        // Decrypting under another private key must fail with the same message as the altered tag,
        // so the two cases cannot be told apart by message.
        assertEquals(wrongTag, assertThrows(JoseException.class, () -> decrypt(0, other, token)).getMessage());
    }

    @Test
    void refusesAnEcdhEsTokenUnderAKeyOnAnotherCurve() throws Exception {
        // The token is made for a P-384 public key, and a P-256 private key must be refused with
        // 307.
        String token = encrypt(8, pem(keys("EC", 384).getPublic()));
        String other = pem(keys("EC", 256).getPrivate());
        assertEquals(307, assertThrows(JoseException.class, () -> decrypt(8, other, token)).getCode());
    }

    @Test
    void deflatesThePayloadWithCompressionAlgorithmDef() {
        // CompressionAlgorithm=DEF adds zip "DEF" to the header, and decrypt still yields the
        // claims.
        String token = encrypt(3, "0123456789abcdef", "CompressionAlgorithm=DEF");
        assertEquals("{\"alg\":\"A128KW\",\"enc\":\"A128CBC-HS256\",\"zip\":\"DEF\"}", part(token, 0));
        decrypt(3, "0123456789abcdef", token);
        assertEquals("joe", claims.get("iss"));
    }

    /** The header member's base64url value, decoded. */
    static byte[] member(String header, String name) {
        // Takes the first "name":"value" string member of the header text and fails the test if
        // none is found. The pattern does not handle escaped quotes.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(header);
        assertTrue(m.find());
        return Base64.getUrlDecoder().decode(m.group(1));
    }
}
