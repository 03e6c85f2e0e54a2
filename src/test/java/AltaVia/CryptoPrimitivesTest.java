/*
 * Compares the program's own crypto primitives and cipher wrappers against fixed expected outputs
 * and against the JDK and Bouncy Castle. The tests cover Poly1305, SHA-224, AES block decryption,
 * DSA signing, an MGF1 parameter encoding, a binary key record, certificate fingerprints and the
 * named-cipher CipherSetup. Several tests then check that a tampered input, a wrong length or an
 * unknown name is rejected, mostly as CryptoException.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CryptoPrimitivesTest {
	static final HexFormat HEX = HexFormat.of();

	@Test
	void poly1305TagMatchesRfc8439InOnePieceAndInParts() {
		byte[] key = HEX.parseHex("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b");
		byte[] msg = "Cryptographic Forum Research Group".getBytes(StandardCharsets.US_ASCII);
		Poly1305Mac mac = new Poly1305Mac();
		mac.setKey(key);
		mac.update(msg, 0, msg.length);
		mac.finish();
		assertEquals("a8061dc1305136c6c22b8baf0c0127a9", HEX.formatHex(mac.getTag()));

		// reset and a fresh setKey prepare reuse; the tag must not depend on how the 34 bytes are
		// split, here into 5, 20 and 9.
		mac.reset();
		mac.setKey(key);
		mac.update(msg, 0, 5);
		mac.update(msg, 5, 20);
		mac.update(msg, 25, msg.length - 25);
		mac.finish();
		assertEquals("a8061dc1305136c6c22b8baf0c0127a9", HEX.formatHex(mac.getTag()));
		// A null buffer raises ArgumentNullException.
		assertThrows(ArgumentNullException.class, () -> mac.update(null, 0, 1));
	}

	@Test
	void sha224MatchesTheVectorAndTheJdk() throws Exception {
		Sha224Digest d = new Sha224Digest();
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		d.update(abc, 0, 3);
		// digest also resets the state, since the 1000 bytes fed next must hash the same as the
		// JDK's digest of them alone.
		assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", HEX.formatHex(d.digest()));

		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		d.update(data, 0, 500);
		// The clone copies the mid-stream state without sharing it: both objects finish with the
		// same hash after identical second halves.
		Sha224Digest copy = (Sha224Digest) d.clone();
		d.update(data, 500, 500);
		copy.update(data, 500, 500);
		byte[] expected = MessageDigest.getInstance("SHA-224").digest(data);
		assertArrayEquals(expected, d.digest());
		assertArrayEquals(expected, copy.digest());
	}

	@Test
	void aesBlockDecryptionMatchesFips197() throws Exception {
		byte[] key = HEX.parseHex("000102030405060708090a0b0c0d0e0f");
		// ECB with no IV and no padding decrypts one 16-byte block; key, ciphertext and plaintext
		// form a known AES-128 answer.
		BlockDecoder ecb = new BlockDecoder(key, new byte[0], SymmetricAlgorithm.ECB, CipherBase.PADDING_NONE, 0);
		byte[] ct = HEX.parseHex("69c4e0d86a7b0430d8cdb78070b4c55a");
		assertEquals("00112233445566778899aabbccddeeff", HEX.formatHex(ecb.decrypt(ct, 0, 16)));
	}

	@Test
	void aesCbcWithPaddingDecryptsWhatTheJdkEncrypts() throws Exception {
		byte[] key = HEX.parseHex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
		byte[] iv = HEX.parseHex("000102030405060708090a0b0c0d0e0f");
		byte[] plain = "thirty-five bytes of plain text ...".getBytes(StandardCharsets.US_ASCII);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] ct = jdk.doFinal(plain);
		BlockDecoder cbc = new BlockDecoder(key, iv, SymmetricAlgorithm.CBC, CipherBase.PADDING_PKCS7, 0);
		assertArrayEquals(plain, cbc.decrypt(ct, 0, ct.length));

		byte[] wrongPad = ct.clone();
		// 35 bytes pad to 48, so byte 31 is the last byte of the second block; in CBC, flipping it
		// flips the final padding byte from 13 to 12, which must fail. 20 bytes is not a whole
		// block count.
		wrongPad[ct.length - 17] ^= 0x01;
		assertThrows(CryptoException.class, () -> cbc.decrypt(wrongPad, 0, wrongPad.length));
		assertThrows(CryptoException.class, () -> cbc.decrypt(ct, 0, 20));
	}

	@Test
	void dsaSignatureVerifiesAndAFlippedByteFails() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
		gen.initialize(2048);
		DsaSigner signer = new DsaSigner();
		signer.setKey(new KeyData(gen.generateKeyPair()));
		byte[] data = "abc".getBytes(StandardCharsets.US_ASCII);
		byte[] sig = signer.encrypt(data, "SHA256", 0);
		assertTrue(signer.verify(data, sig, "SHA256"));
		assertFalse(signer.verify("abd".getBytes(StandardCharsets.US_ASCII), sig, "SHA256"));
		byte[] flipped = sig.clone();
		flipped[flipped.length - 1] ^= 0x01;
		assertFalse(signer.verify(data, flipped, "SHA256"));
		// Verifying under SHA-384 fails, so the hash name must match the one used to sign.
		assertFalse(signer.verify(data, sig, "SHA384"));
	}

	@Test
	void mgf1WithSha1IsEncodedAsBouncyCastleDoes() throws Exception {
		// The DER is checked twice: against fixed hex, and against the encoding Bouncy Castle
		// builds for MGF1 with SHA-1.
		byte[] der = new Mgf1Parameters().getEncoded();
		assertEquals("301406092a864886f70d010108300706052b0e03021a", HEX.formatHex(der));
		AlgorithmIdentifier oracle = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
		assertArrayEquals(oracle.getEncoded(ASN1Encoding.DER), der);
	}

	@Test
	void encryptedKeyRecordBytes() {
		EncryptedKeyBlock block = new EncryptedKeyBlock();
		block.version = 1;
		block.keyData = new byte[] {1, 2};
		block.algorithm = 3;
		block.checksum = new byte[] {9};
		// Fields are 4-byte big-endian words, each byte array preceded by its 4-byte length:
		// version, keyData, algorithm, a zero word, then the checksum.
		assertEquals("00000001" + "00000002" + "0102" + "00000003" + "00000000" + "00000001" + "09", HEX.formatHex(block.toBytes()));
	}

	@Test
	void certificateFingerprintsMatchTheJdkDigests() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=Fingerprint Test");
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
				pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
		DigestHolder holder = new DigestHolder();
		// The holder hashes the DER bytes it is given; MD5 is asked for twice so a repeated call
		// must give the same answer.
		holder.source = new RevocationRequest(der);
		assertEquals(HEX.formatHex(MessageDigest.getInstance("MD5").digest(der)), holder.getMD5());
		assertEquals(HEX.formatHex(MessageDigest.getInstance("SHA-1").digest(der)), holder.getSHA1());
		assertEquals(HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(der)), holder.getSHA256());
		assertEquals(HEX.formatHex(MessageDigest.getInstance("MD5").digest(der)), holder.getMD5());
	}

	@Test
	void namedCipherEncryptsAsTheJdkAndDecrypts() throws Exception {
		CipherSetup aes = new CipherSetup();
		aes.init("aes", new byte[16], new byte[16], true, 0, 0, "");
		// Only the first 16 bytes are compared: the block that a zero key and zero IV give for a
		// zero block.
		assertEquals("66e94bd4ef8a2c3b884cfa59ca342b2e", HEX.formatHex(aes.doFinal(new byte[16])).substring(0, 32));

		byte[] plain = "a message of some forty-one bytes, or so.".getBytes(StandardCharsets.US_ASCII);
		// Each row holds name, key length, IV length in bytes, and the JDK transformation that
		// must decrypt what CipherSetup encrypts; RC4 has no IV, and GCM needs a 128-bit tag spec.
		String[][] cases = { { "3des", "24", "8", "DESede/CBC/PKCS5Padding" }, { "rc2", "16", "8", "RC2/CBC/PKCS5Padding" },
				{ "RC4", "16", "0", "ARCFOUR" }, { "blowfish", "16", "8", "Blowfish/CBC/PKCS5Padding" },
				{ "aes-gcm", "16", "12", "AES/GCM/NoPadding" }, { "chacha20-poly1305", "32", "12", "ChaCha20-Poly1305" } };
		for (String[] c : cases) {
			byte[] key = new byte[Integer.parseInt(c[1])];
			byte[] iv = new byte[Integer.parseInt(c[2])];
			for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 13 + 1);
			for (int i = 0; i < iv.length; i++) iv[i] = (byte) (i + 100);
			CipherSetup enc = new CipherSetup();
			enc.init(c[0], key, iv, true, 0, 0, "");
			byte[] ct = enc.doFinal(plain);
			String keyAlg = SymmetricAlgorithm.getKeyAlgorithm(c[0]);
			Cipher jdk = Cipher.getInstance(c[3]);
			SecretKeySpec spec = new SecretKeySpec(key, keyAlg);
			if (iv.length == 0) jdk.init(Cipher.DECRYPT_MODE, spec);
			else if (c[0].equals("aes-gcm")) jdk.init(Cipher.DECRYPT_MODE, spec, new javax.crypto.spec.GCMParameterSpec(128, iv));
			else jdk.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
			assertArrayEquals(plain, jdk.doFinal(ct), c[0]);
			CipherSetup dec = new CipherSetup();
			dec.init(c[0], key, iv, false, 0, 0, "");
			// The same parameters with false decrypt the ciphertext back to the plain text.
			assertArrayEquals(plain, dec.doFinal(ct), c[0]);
		}
	}

	@Test
	void cipherErrorsAreCryptoExceptions() throws Exception {
		CipherSetup gcm = new CipherSetup();
		gcm.init("aes-gcm", new byte[16], new byte[12], true, 0, 0, "");
		byte[] ct = gcm.doFinal(new byte[20]);
		// Flipping one ciphertext bit makes the GCM tag check fail at doFinal.
		ct[3] ^= 1;
		CipherSetup dec = new CipherSetup();
		dec.init("aes-gcm", new byte[16], new byte[12], false, 0, 0, "");
		assertThrows(CryptoException.class, () -> dec.doFinal(ct));
		// A 256-bit block size for AES and the unknown twofish both fail at init, not later.
		assertThrows(CryptoException.class, () -> new CipherSetup().init("aes", new byte[16], new byte[16], true, 0, 0, "BlockSize=256"));
		assertThrows(CryptoException.class, () -> new CipherSetup().init("twofish", new byte[16], new byte[16], true, 0, 0, ""));
	}

	@Test
	void availabilityOfNamedCiphers() {
		assertTrue(CipherSetup.isAvailable("aes", 0, 0, 16, SymmetricAlgorithm.CBC, "PKCS5Padding"));
		assertTrue(CipherSetup.isAvailable("3des", 0, 0, 24, SymmetricAlgorithm.CBC, "PKCS5Padding"));
		assertTrue(CipherSetup.isAvailable("rc2", 0, 0, 16, SymmetricAlgorithm.CBC, "PKCS5Padding"));
		// rc4 is accepted under either spelling with NoPadding; a 15-byte AES key and an unknown
		// name are refused.
		assertTrue(CipherSetup.isAvailable("rc4", 0, 0, 16, SymmetricAlgorithm.CBC, "NoPadding"));
		assertTrue(CipherSetup.isAvailable("ArcFour", 0, 0, 16, SymmetricAlgorithm.CBC, "NoPadding"));
		assertTrue(CipherSetup.isAvailable("aes-gcm", 0, 0, 32, 0, "NoPadding"));
		assertTrue(CipherSetup.isAvailable("aes", 8, 0, 16, SymmetricAlgorithm.CFB, "NoPadding"));
		assertFalse(CipherSetup.isAvailable("aes", 0, 0, 15, SymmetricAlgorithm.CBC, "PKCS5Padding"));
		assertFalse(CipherSetup.isAvailable("twofish", 0, 0, 16, SymmetricAlgorithm.CBC, "PKCS5Padding"));
	}
}
