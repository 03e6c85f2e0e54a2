/*
 * Tests JweHeader on a fixed ECDH-ES header. Setters build the header, then its parameter vector
 * and JSON text are compared with exact strings. The clone test checks that changes to a copy's
 * agreement info, ephemeral key and extra parameters leave the original alone. The last test reads
 * a private EC key out of a parsed key set with readEcKey and writes it back with writeEcKey.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The JWE header and an EC JWK, on the ECDH-ES example of RFC 7518 appendix C. */
class JweHeaderTest {
    static final String X = "gI0GAILBdu7T53akrFmMyGcsF3n5dO7MmwNBHKW5SV0";
    static final String Y = "SLW_xSffzlPWrHEVI30DHM_4egVwt3NQqeUD7nMFpps";
    static final String EPK = "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"" + X + "\",\"y\":\"" + Y + "\"}";

    /**
     * Builds a reader over the text and parses it at once, so callers get a tree ready for moveTo
     * or setEphemeralKeyJson.
     */
    static JsonWriter parse(String json) {
        JsonWriter r = new JsonWriter(null, null);
        r.setInput(json);
        r.parse();
        return r;
    }

    @Test
    void buildsTheHeaderOfAppendixC() {
        JweHeader h = new JweHeader();
        h.setAlgorithm("ECDH-ES");
        h.setEncryption("A128GCM");
        // The "[b64]" prefix marks the rest as already base64url. The getter below returns the
        // decoded "Alice", while toJson writes "QWxpY2U" as given.
        h.setAgreementPartyUInfo("[b64]QWxpY2U");
        h.setAgreementPartyVInfo("[b64]Qm9i");
        h.setEphemeralKeyJson(parse(EPK));
        assertTrue(h.isEcdhAlgorithm());
        assertFalse(h.isAesKeyWrapAlgorithm());
        // A128GCM asks for a 16-byte content key.
        assertEquals(16, h.getKeyLength());
        assertEquals("Alice", h.getAgreementPartyUInfo());
        Vector v = new Vector();
        h.addHeaderParams(v);
        assertEquals("ECDH-ES", JoseBase.find(v, "alg"));
        assertEquals(EPK, JoseBase.find(v, "epk"));
        // The expected text fixes the member order as alg, enc, epk, apu, apv, with epk written as
        // a nested object, not a string.
        assertEquals("{\"alg\":\"ECDH-ES\",\"enc\":\"A128GCM\",\"epk\":" + EPK + ",\"apu\":\"QWxpY2U\",\"apv\":\"Qm9i\"}", h.toJson());
    }

    @Test
    void aCloneChangesApartFromItsOriginal() throws Exception {
        JweHeader h = new JweHeader();
        h.setAgreementPartyUInfo("[b64]QWxpY2U");
        h.setEphemeralKeyJson(parse(EPK));
        h.addParam("kid", "1", 2);
        JweHeader copy = (JweHeader) h.clone();
        copy.setAgreementPartyUInfo("[b64]Qm9i");
        copy.getEphemeralKey().setCurve(1);
        copy.addParam("kid", "2", 2);
        assertEquals("Alice", h.getAgreementPartyUInfo());
        // The original keeps curve 0 after the copy's key is set to 1, so the copy holds its own
        // ephemeral key object.
        assertEquals(0, h.getEphemeralKey().getCurve());
        assertTrue(h.toJson().endsWith("\"kid\":\"1\"}"), h.toJson());
    }

    @Test
    void readsAndWritesAPrivateEcJwk() {
        String jwk = "{\"kty\":\"EC\",\"crv\":\"P-384\",\"x\":\"" + X + "\",\"y\":\"" + Y + "\",\"d\":\"0_NxaRPUMQoAJt50Gz8YiTr8gRTwyEaCumd-MToTmIo\"}";
        JsonWriter r = parse("{\"keys\":[" + jwk + "]}");
        r.moveTo("/json/keys/[1]");
        EcKeyParams key = new EcKeyParams();
        JweHeader.readEcKey(r, key);
        // After readEcKey, the reader reports its position with indexes only.
        assertEquals("/json/[1]/[1]", r.getCurrentPath());
        // "P-384" reads as curve 1, where the P-256 key of the clone test reads as 0.
        assertEquals(1, key.getCurve());
        assertEquals(32, key.getD().length);
        TextBuffer b = new TextBuffer();
        JweHeader.writeEcKey(key, b);
        // Writing gives back the input text exactly, member order and d included.
        assertEquals(jwk, b.get());
    }
}
