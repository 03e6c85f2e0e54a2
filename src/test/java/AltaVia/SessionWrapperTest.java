/*
 * Exercises SessionWrapper, whose read method assigns a setting when given "Name=value" and
 * returns the setting's current value when given a bare name. A signer is configured this way,
 * sign turns InputData into OutputData, and a second wrapper with the same algorithm and key runs
 * verify to turn that output back into the original payload. The first test uses one shared key
 * with compact output and records the relayed events. The second uses an EC key pair and leaves
 * compact serialization unset, which gives JSON output.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Configuring the JOSE client through its wrapper, signing and verifying, and the events the wrapper relays. */
class SessionWrapperTest {
    /**
     * Records each relayed event as one string, so the test can compare the exact sequence,
     * including severity and percent.
     */
    static class Listener implements SessionListener {
        final List<String> events = new ArrayList<>();

        public void message(int severity, String message) { events.add(severity + " " + message); }
        public void progress(long bytes, int percent) { events.add(bytes + " bytes " + percent + "%"); }
    }

    @Test
    void signsAndVerifiesWithAnHmacKeyAndRelaysTheEvents() {
        Listener listener = new Listener();
        SessionWrapper signer = new SessionWrapper(listener);
        // Before any setting is written, the algorithm reads as 0 and compact serialization reads
        // as false.
        assertEquals("0", signer.read("Algorithm"));
        assertEquals("false", signer.read("CompactSerialization"));
        // The verifier below reuses this key text, because both sides must hold the same key for
        // the signature check to pass.
        String key = "00112233445566778899aabbccddeeff".repeat(3);
        for (String setting : new String[] {"Algorithm=1", "KeyEncoding=2", "Key=" + key, "KeyId=k1", "CompactSerialization=true", "InputData=hello"})
            signer.read(setting);
        signer.sign();
        String jws = signer.read("OutputData");
        // Compact output has three dot-separated parts: header, payload and signature.
        assertEquals(3, jws.split("\\.").length);
        // The listener sees exactly one severity 1 message, naming the 5-byte payload and HS384,
        // and then a single progress event at 100%.
        assertEquals(List.of("1 Signing 5 bytes with HS384.", "5 bytes 100%"), listener.events);

        // A null listener is accepted.
        SessionWrapper verifier = new SessionWrapper(null);
        for (String setting : new String[] {"Algorithm=1", "KeyEncoding=2", "Key=" + key, "InputData=" + jws})
            verifier.read(setting);
        verifier.verify();
        assertEquals("hello", verifier.read("OutputData"));

        // Swaps the last two characters of the signature for a different pair, so the token still
        // parses but its signature no longer matches.
        verifier.read("InputData=" + jws.substring(0, jws.length() - 2) + (jws.endsWith("AA") ? "BB" : "AA"));
        assertThrows(ClientRuntimeException.class, verifier::verify);
        // Restoring the valid token leaves the algorithm mismatch as the only reason for the next
        // failure.
        verifier.read("InputData=" + jws);
        verifier.read("Algorithm=2");
        assertThrows(ClientRuntimeException.class, verifier::verify);
        // Assigning an unknown setting name throws instead of being ignored.
        assertThrows(ClientRuntimeException.class, () -> verifier.read("Colour=blue"));
    }

    @Test
    void signsInJsonSerializationWithAnEcKey() throws Exception {
        // A fresh 256-bit EC pair on each run: the private key signs and the public key verifies.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        SessionWrapper signer = new SessionWrapper();
        for (String setting : new String[] {"Algorithm=6", "KeyEncoding=3", "Key=" + Base64.getUrlEncoder().encodeToString(pair.getPrivate().getEncoded()), "InputData={\"a\":1}"})
            signer.read(setting);
        signer.sign();
        String json = signer.read("OutputData");
        // Without compact serialization the output is a JSON object with a signature member, and
        // the message argument prints the output if the check fails.
        assertTrue(json.startsWith("{") && json.contains("\"signature\""), json);

        SessionWrapper verifier = new SessionWrapper();
        for (String setting : new String[] {"Algorithm=6", "KeyEncoding=3", "Key=" + Base64.getUrlEncoder().encodeToString(pair.getPublic().getEncoded()), "InputData=" + json})
            verifier.read(setting);
        verifier.verify();
        assertEquals("{\"a\":1}", verifier.read("OutputData"));
    }
}
