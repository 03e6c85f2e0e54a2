package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** The JWT jobs: claims signed or encrypted, nested, then verified or decrypted and checked. */
class JwtProcessorTest {
    final Map<String, String> claims = new HashMap<>();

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

    static KeyPair keys(String algorithm, int size) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
        g.initialize(size);
        return g.generateKeyPair();
    }

    static String pem(Key key) {
        return "-----BEGIN KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded()) + "\n-----END KEY-----\n";
    }

    static String part(String token, int i) {
        return new String(Base64.getUrlDecoder().decode(token.split("\\.")[i]));
    }

    String sign(int signingId, byte[] key, String exp) {
        JwtProcessor p = processor();
        p.setIssClaim("joe");
        p.setExpClaim(exp);
        p.setIssuerClaim("a;b");
        p.setSigningId(signingId);
        p.setKey(key);
        p.sign();
        return p.config("OutputMessage");
    }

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
        String token = sign(0, secret, "1300819380");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        String[] parts = token.split("\\.");
        assertArrayEquals(mac.doFinal((parts[0] + "." + parts[1]).getBytes()), Base64.getUrlDecoder().decode(parts[2]));
        assertEquals("{\"alg\":\"HS256\"}", part(token, 0));
        verify(0, secret, token);
        assertEquals("joe", claims.get("iss"));
        assertEquals("1300819380", claims.get("exp"));
        assertEquals("a;b", claims.get("aud"));

        for (int id : new int[] {3, 6}) {
            KeyPair kp = keys(id == 3 ? "RSA" : "EC", id == 3 ? 2048 : 256);
            claims.clear();
            token = sign(id, kp.getPrivate().getEncoded(), "1300819380");
            verify(id, pem(kp.getPublic()).getBytes(), token);
            assertEquals("joe", claims.get("iss"));
            byte[] other = keys(id == 3 ? "RSA" : "EC", id == 3 ? 2048 : 256).getPublic().getEncoded();
            String signed = token;
            assertEquals(306, assertThrows(JoseException.class, () -> verify(id, other, signed)).getCode());
        }
    }

    @Test
    void refusesExpiredTokensAndUnexpectedClaims() {
        byte[] secret = "0123456789abcdef0123456789abcdef".getBytes();
        String token = sign(0, secret, "" + (System.currentTimeMillis() / 1000 - 60));
        verify(0, secret, token);
        assertEquals(303, assertThrows(JoseException.class, () -> verify(0, secret, token, "ValidateClaimTime=true")).getCode());
        assertEquals(304, assertThrows(JoseException.class, () -> verify(0, secret, token, "ExpectedIssuer=bob")).getCode());
        assertEquals(306, assertThrows(JoseException.class, () -> verify(1, secret, token)).getCode());
    }

    @Test
    void encryptsAndDecryptsWithDirAndRsaOaep() throws Exception {
        KeyPair rsa = keys("RSA", 2048);
        byte[] aes = "0123456789abcdef".getBytes();
        for (int alg : new int[] {6, 1}) {
            JwtProcessor p = processor();
            p.setIssClaim("joe");
            p.setEncryptionId(alg);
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
            if (alg == 6) wrong.setKey("fedcba9876543210".getBytes()); else wrong.setEncryptionKey(pem(keys("RSA", 2048).getPrivate()));
            wrong.config("InputMessage=" + token);
            assertEquals(307, assertThrows(JoseException.class, wrong::decrypt).getCode());
        }
    }

    @Test
    void signsThenEncryptsAndDecryptsThenVerifies() throws Exception {
        KeyPair ec = keys("EC", 256);
        JwtProcessor p = processor();
        p.config("InputMessage={\"iss\":\"joe\",\"scope\":\"read\"}");
        p.setSigningId(6);
        p.setKey(ec.getPrivate().getEncoded());
        p.setEncryptionId(3);
        p.setEncryptionKey("0123456789abcdef");
        p.signAndEncrypt();
        String token = p.config("OutputMessage");
        assertEquals("{\"alg\":\"A128KW\",\"enc\":\"A128CBC-HS256\",\"cty\":\"JWT\"}", part(token, 0));
        assertEquals("{\"iss\":\"joe\",\"scope\":\"read\"}", p.config("InputMessage"));

        JwtProcessor q = processor();
        q.setSigningId(6);
        q.setKey(ec.getPublic().getEncoded());
        q.setEncryptionId(3);
        q.setEncryptionKey("0123456789abcdef");
        q.config("InputMessage=" + token);
        q.decryptAndVerify();
        assertEquals("joe", claims.get("iss"));
        assertEquals("read", claims.get("scope"));
        assertEquals("true", q.config("IsSigned"));
    }
}
