/*
 * Reads and writes component settings through config(String): a bare name returns the current
 * value as text, and name=value sets it. The tests check defaults, values derived from other
 * settings, and the error codes refused settings raise. They also check that errors and log lines
 * reach the listener. fipsOff clears the static FipsConfig.fipsEnabled after each test, because it
 * outlives the instance and a test turns FIPS mode on through config.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ComponentSettingsTest {
	/**
	 * Shared by the lambda and the anonymous listener; JUnit makes a new test instance per method,
	 * so it starts empty each time.
	 */
	final List<String> events = new ArrayList<>();

	@AfterEach
	void fipsOff() {
		FipsConfig.fipsEnabled = false;
	}

	@Test
	void dsaComponentSettings() {
		ProgressListener listener = (code, message) -> events.add(code + " " + message);
		XmlEncryptionStream dsa = new XmlEncryptionStream(listener, null);
		assertEquals("1024", dsa.config("KeySize"));
		dsa.config("KeySize=2048");
		assertEquals("2048", dsa.config("KeySize"));
		assertEquals("http://www.w3.org/2000/09/xmldsig#dsa-sha1", dsa.config("SignatureAlgorithm"));
		dsa.config("KeyFormat=3");
		assertEquals("3", dsa.config("KeyFormat"));
		dsa.config("CloseInputStreamAfterProcessing=false");
		assertEquals("false", dsa.config("CloseInputStreamAfterProcessing"));
		dsa.config("HashSignatureFormat=1");
		assertEquals("1", dsa.config("HashSignatureFormat"));
		dsa.config("UseFIPSCompliantAPI=true");
		assertEquals("true", dsa.config("UseFIPSCompliantAPI"));
		// An unknown name reads back as an empty string rather than failing.
		assertEquals("", dsa.config("NoSuchSetting"));
		dsa.onError(5, "bad");
		assertEquals(List.of("5 bad"), events);
		// The stream records close, so the test can see that reset closes the input only when
		// CloseInputStreamAfterProcessing is true.
		boolean[] closed = new boolean[1];
		dsa.input = new ByteArrayInputStream(new byte[0]) { public void close() { closed[0] = true; } };
		dsa.reset();
		assertFalse(closed[0]);
		dsa.config("CloseInputStreamAfterProcessing=true");
		dsa.reset();
		assertTrue(closed[0]);
	}

	@Test
	void openPgpKeyManagerSettings() {
		KeyGenerationOptions pgp = new KeyGenerationOptions(listener(), null);
		assertEquals("3072", pgp.config("PublicKeyLength"));
		pgp.config("PublicKeyLength=4096");
		assertEquals("4096", pgp.config("PublicKeyLength"));
		assertEquals("pubring.gpg", pgp.config("PublicKeyringFile"));
		// KeyringFormat changes the default public keyring name, but an explicit PublicKeyringFile
		// set afterwards takes its place.
		pgp.config("KeyringFormat=2");
		assertEquals("pubring.kbx", pgp.config("PublicKeyringFile"));
		assertEquals("private-keys-v1.d", pgp.config("SecretKeyringFile"));
		pgp.config("PublicKeyringFile=my.kbx");
		assertEquals("my.kbx", pgp.config("PublicKeyringFile"));
		// SubKeyLength and DSAPublicSubKeyLength read and write the same value.
		pgp.config("SubKeyLength=2048");
		assertEquals("2048", pgp.config("DSAPublicSubKeyLength"));
		pgp.config("PreferredHashAlgorithms=10,8");
		assertEquals("10,8", pgp.config("PreferredHashAlgorithms"));
		// This list of AEAD ids is refused with code 125.
		PgpException odd = assertThrows(PgpException.class, () -> pgp.config("PreferredAEADAlgorithms=9,2,7"));
		assertEquals(125, odd.getCode());

		// Notation names are indexed; reading SignatureNotationValue[2] fails with code 202.
		pgp.config("SignatureNotationCount=2");
		pgp.config("SignatureNotationName[1]=issuer@example.org");
		assertEquals("issuer@example.org", pgp.config("SignatureNotationName[1]"));
		assertEquals("2", pgp.config("SignatureNotationCount"));
		assertEquals(202, assertThrows(PgpException.class, () -> pgp.config("SignatureNotationValue[2]")).getCode());

		// Preference bytes read back as names: 9,7 gives AES256,AES128, and the AEAD pair 9,2
		// gives AES256/OCB.
		pgp.getKeyring().preferredSymmetric = new byte[] {9, 7};
		pgp.getKeyring().preferredAead = new byte[] {9, 2};
		assertEquals("AES256,AES128", pgp.config("KeyPreferredSymmetricAlgorithms"));
		assertEquals("AES256/OCB", pgp.config("KeyPreferredAEADAlgorithms"));
	}

	@Test
	void fipsModeSwitchesAutomaticKeysToEcdsaAndRefusesArgon2() {
		KeyGenerationOptions pgp = new KeyGenerationOptions(listener(), null);
		assertEquals("automatic", pgp.config("PublicKeyAlgorithm"));
		pgp.config("UseFIPSCompliantAPI=true");
		// In FIPS mode the automatic key algorithm reads back as ECDSA, and UseArgon2=true is
		// refused with 9999.
		assertEquals("ECDSA", pgp.config("PublicKeyAlgorithm"));
		assertEquals(9999, assertThrows(PgpException.class, () -> pgp.config("UseArgon2=true")).getCode());
	}

	@Test
	void changingToAnUnknownKeyFailsAndIsReported() {
		KeyGenerationOptions pgp = new KeyGenerationOptions(listener(), null);
		// The failure is both thrown and reported to onError, and the attempted change is logged.
		PgpException e = assertThrows(PgpException.class, () -> pgp.changeKey("DEADBEEF"));
		assertEquals(114, e.getCode());
		assertTrue(events.contains("error 114 Key not found."), events.toString());
		assertTrue(events.contains("log Changing current key to \"DEADBEEF\""), events.toString());
	}

	private KeyEventListener listener() {
		return new KeyEventListener() {
			public void onError(int code, String description) {
				events.add("error " + code + " " + description);
			}

			public void onPassphraseRequired(String userId, String keyId, String fingerprint, String[] passphrase) {
				events.add("passphrase " + keyId);
			}

			public void onLog(String message) {
				events.add("log " + message);
			}
		};
	}
}
