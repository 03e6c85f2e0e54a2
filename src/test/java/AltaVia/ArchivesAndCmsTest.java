/*
 * Checks the archive decoders and a CMS content parser against real data: the AES coder stream of
 * a 7z archive, PPMd entries of ZIP files, SlidingWindow back-references, the IMAP value tokenizer
 * ByteScanner, and ContentInfo decoding and re-encoding. The decrypt helpers set up an
 * AesStreamTransform in the order it needs: password, header props, deriveKey, then the input and
 * output callbacks, then transform. The ppmd helper builds a PpmdDecoder on a BitInput over the
 * packed bytes. Archives are read as class-path resources, while the CMS data is generated afresh
 * each run with a random key.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSAuthEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKEKRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputAEADEncryptor;
import org.junit.jupiter.api.Test;

class ArchivesAndCmsTest {
	/** The file that aes.7z (7zz a -ppw -mhe=off -mhc=off -m0=Copy) and ppmd.zip (7zz a -tzip -mm=PPMd) hold. */
	static final String PLAIN = "The quick brown fox jumps over the lazy dog. The quick brown fox jumps over the lazy dog again and again.\n";

	/**
	 * Resolves the name relative to this class's package and reads the whole resource into memory.
	 */
	static byte[] resource(String name) throws Exception {
		try (InputStream in = ArchivesAndCmsTest.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Wraps the bytes in a stream so both overloads share one setup path.
	 */
	static byte[] decrypt(byte[] props, String password, byte[] packed) throws Exception {
		return decrypt(props, password, new ByteArrayInputStream(packed));
	}

	/**
	 * Order matters: parseHeader must see the props before deriveKey combines their rounds, salt
	 * and IV with the password, and both callbacks must be attached before transform pulls input
	 * and pushes output.
	 */
	static byte[] decrypt(byte[] props, String password, ByteArrayInputStream packed) throws Exception {
		AesStreamTransform aes = new AesStreamTransform(false);
		aes.password = password;
		aes.parseHeader(props);
		aes.deriveKey();
		aes.inputs.add(packed::read);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		aes.outputs.add(out::write);
		aes.transform();
		return out.toByteArray();
	}

	@Test
	void decryptsTheAesCoderStreamOfA7zArchive() throws Exception {
		byte[] archive = resource("aes.7z");
		// a plain (uncompressed) header: find the AES-256 + SHA-256 coder 06 F1 07 01, its props follow
		int i = 0;
		// Scans forward for the four-byte coder id; the byte right after it is the props length,
		// so the props start at i + 5.
		while (!(archive[i] == 6 && archive[i + 1] == (byte) 0xF1 && archive[i + 2] == 7 && archive[i + 3] == 1))
			i++;
		byte[] props = Arrays.copyOfRange(archive, i + 5, i + 5 + archive[i + 4]);
		assertArrayEquals(new byte[] { 0x53, 0x0F }, Arrays.copyOf(props, 2), "2^19 rounds, a 16-byte IV");
		// the packed stream follows the 32-byte signature header, padded to whole blocks
		byte[] packed = Arrays.copyOfRange(archive, 32, 32 + 112);

		// The 112 packed bytes are seven 16-byte blocks; they decrypt to the 106-character text
		// followed by 6 zero bytes.
		byte[] plain = decrypt(props, "pw", packed);
		assertEquals(PLAIN, new String(plain, 0, PLAIN.length(), StandardCharsets.US_ASCII));
		// The tail must be exactly zeros, since the coder hands back whole blocks without trimming
		// them.
		assertArrayEquals(new byte[112 - PLAIN.length()], Arrays.copyOfRange(plain, PLAIN.length(), 112));

		// A wrong password raises nothing and only yields other bytes, so content is compared; 100
		// bytes ends inside the seventh block and must fail.
		assertNotEquals(PLAIN, new String(decrypt(props, "Pw", packed), 0, PLAIN.length(), StandardCharsets.US_ASCII));
		// a stream cut inside a block
		assertThrows(JoseException.class, () -> decrypt(props, "pw", Arrays.copyOf(packed, 100)));
	}

	@Test
	void decryptsAStreamThatReturnsShortReads() throws Exception {
		// a stream that hands out 7 bytes a read, as a split archive's parts end inside a block
		byte[] archive = resource("aes.7z");
		// Same props and packed range as the test above, but the props are taken at a fixed
		// offset; reads capped at 7 bytes make the transform gather each 16-byte block over
		// several reads.
		byte[] plain = decrypt(Arrays.copyOfRange(archive, 0xA3, 0xA3 + 18), "pw", new ByteArrayInputStream(archive, 32, 112) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 7));
			}
		}); // the coder props (see above)
		assertEquals(PLAIN, new String(plain, 0, PLAIN.length(), StandardCharsets.US_ASCII));
	}

	@Test
	void decryptsAStreamWhoseCoderPropsCarryASalt() throws Exception {
		// 2^1 rounds, a 4-byte salt and a 16-byte IV of zeros; the key hashes salt, password and round counter each round
		byte[] props = { (byte) 0xC1, 0x3F, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		// Builds the expected key independently: a single SHA-256 is fed salt, UTF-16LE password
		// and an 8-byte little-endian round number for rounds 0 and 1, and is digested only once
		// after the loop.
		for (long round = 0; round < 2; round++) {
			sha.update(props, 2, 4);
			sha.update("pw".getBytes(StandardCharsets.UTF_16LE));
			sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(round).array());
		}
		// NoPadding works because the text is zero-filled to 112 bytes, a whole number of blocks,
		// matching what the coder returns.
		Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha.digest(), "AES"), new IvParameterSpec(new byte[16]));
		byte[] plain = decrypt(props, "pw", cbc.doFinal(Arrays.copyOf(PLAIN.getBytes(StandardCharsets.US_ASCII), 112)));
		assertEquals(PLAIN, new String(plain, 0, PLAIN.length(), StandardCharsets.US_ASCII));
	}

	/**
	 * An unpackSize of 0 lets the end mark stop decoding; decode returns true on a finished stream
	 * and false when input runs out first.
	 */
	static PpmdDecoder ppmd(byte[] data, long unpackSize, ByteArrayOutputStream out) {
		PpmdDecoder decoder = new PpmdDecoder(unpackSize);
		decoder.open(new BitInput(new ByteArrayInputStream(data)), out::write);
		return decoder;
	}

	/** The data of the first entry of a ZIP file, and its size unpacked (from the local header). */
	static byte[] firstEntry(byte[] zip, long[] unpackSize) {
		// Offsets follow the ZIP local file header: method at 8, compressed size at 18,
		// uncompressed size at 22, name and extra-field lengths at 26 and 28. The name starts at
		// 30, and the data follows the name and extra field.
		assertEquals(98, HeaderUtil.readLittleEndian(zip, 8, 2), "method PPMd");
		// Passed back through a one-element array so the method can return both the data and the
		// size.
		unpackSize[0] = HeaderUtil.readLittleEndian(zip, 22, 4);
		int start = 30 + (int) HeaderUtil.readLittleEndian(zip, 26, 2) + (int) HeaderUtil.readLittleEndian(zip, 28, 2);
		return Arrays.copyOfRange(zip, start, start + (int) HeaderUtil.readLittleEndian(zip, 18, 4));
	}

	@Test
	void decompressesAZipPpmdEntry() throws Exception {
		long[] unpackSize = new long[1];
		byte[] entry = firstEntry(resource("ppmd.zip"), unpackSize);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ppmd(entry, unpackSize[0], out).decode());
		assertEquals(PLAIN, out.toString(StandardCharsets.US_ASCII));

		// size unknown: the end mark ends it
		out.reset();
		assertTrue(ppmd(entry, 0, out).decode());
		assertEquals(PLAIN, out.toString(StandardCharsets.US_ASCII));

		// input that runs out is not an error: more may follow
		out.reset();
		// 20 bytes is far short of the entry, so decode returns false with only part of the text
		// written, and throws nothing.
		assertFalse(ppmd(Arrays.copyOf(entry, 20), unpackSize[0], out).decode());
		assertTrue(out.size() < PLAIN.length());
	}

	@Test
	void ppmdModelThatOutgrowsItsMemoryIsCutDown() throws Exception {
		// 42000 characters of words drawn by an LCG, packed by 7zz -mx=9 -mo=16 -mmem=1m: the 1 MB
		// model fills up midway and is cut down (restoration method 1)
		String[] words = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi".split(" ");
		StringBuilder text = new StringBuilder();
		// Each step of the 31-bit LCG picks a word from bits 16-19; a newline replaces the space
		// when bits 20-22 are all zero. The loop overshoots 42000, so the check uses the first
		// 42000 characters.
		for (int x = 1; text.length() < 42000;) {
			x = (x * 1103515245 + 12345) & 0x7fffffff;
			text.append(words[(x >> 16) & 15]).append((x >> 20 & 7) != 0 ? ' ' : '\n');
		}
		long[] unpackSize = new long[1];
		byte[] entry = firstEntry(resource("ppmd-cutoff.zip"), unpackSize);
		// The first two bytes of the entry are its PPMd parameters, read little-endian.
		assertEquals(0x100F, HeaderUtil.readLittleEndian(entry, 0, 2), "order 16, 1 MB, cut-off");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ppmd(entry, unpackSize[0], out).decode());
		assertEquals(text.substring(0, 42000), out.toString(StandardCharsets.US_ASCII));
	}

	@Test
	void ppmdHeaderAndDataErrors() {
		// order 1 (bits 0-3 hold order - 1) is refused
		ProtocolException e = assertThrows(ProtocolException.class, () -> ppmd(new byte[] { 0, 0, 1, 2, 3, 4 }, 0, new ByteArrayOutputStream()).decode());
		assertEquals(101, e.getCode());
		// a range coder that starts at FFFFFFFF cannot be valid
		e = assertThrows(ProtocolException.class, () -> ppmd(new byte[] { 7, 0, -1, -1, -1, -1, 0 }, 0, new ByteArrayOutputStream()).decode());
		assertEquals(101, e.getCode());
	}

	@Test
	void slidingWindowCopiesBackReferencesAndDrainsInOrder() throws Exception {
		SlidingWindow w = new SlidingWindow(16);
		w.writeByte('a');
		w.writeByte('b');
		// With "ab" written, a copy of 4 bytes from 2 back overlaps its own output and adds
		// "abab"; 16 - 6 leaves 10 free.
		w.copyMatch(4, 2);
		assertEquals(10, w.getFreeSpace());
		byte[] out = new byte[6];
		// readInto drains the pending bytes, leaving 0 pending once all six are read.
		assertEquals(6, w.readInto(out, 0, 6));
		assertEquals("ababab", new String(out, StandardCharsets.US_ASCII));
		assertEquals(0, w.getPendingCount());

		// a back-reference whose source and copy wrap around the end of the buffer
		SlidingWindow small = new SlidingWindow(8);
		for (char c : "abcde".toCharArray())
			small.writeByte(c);
		// Draining the first five frees their space while keeping them as history; "xyz" lands at
		// positions 5-7, and the 5-byte copy from 3 back wraps to write positions 0-4, reading
		// bytes it has just written.
		small.readInto(new byte[5], 0, 5);
		for (char c : "xyz".toCharArray())
			small.writeByte(c);
		small.copyMatch(5, 3);
		byte[] wrapped = new byte[8];
		assertEquals(8, small.readInto(wrapped, 0, 8));
		assertEquals("xyzxyzxy", new String(wrapped, StandardCharsets.US_ASCII));

		// literals read from the input, up to the free space
		SlidingWindow filled = new SlidingWindow(8);
		filled.writeByte('>');
		// fillFrom asks for 10, but one of the 8 slots is already pending, so only 7 literals are
		// read.
		assertEquals(7, filled.fillFrom(new BitInput(new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.US_ASCII))), 10));
		byte[] all = new byte[8];
		filled.readInto(all, 0, 8);
		assertEquals(">0123456", new String(all, StandardCharsets.US_ASCII));
	}

	static String next(ByteScanner s) {
		return new String(s.readValue(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void tokenizesImapResponseValues() {
		// The input holds a parenthesized list, a quoted string with an escaped quote, a {3}
		// literal whose 3 bytes follow the CRLF, and two atoms.
		ByteScanner s = new ByteScanner("(A B) \"q\\\"x\" {3}\r\nabc plain end".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("(A B)", next(s));
		assertEquals("q\"x", next(s));
		assertEquals("abc", next(s));
		assertEquals("plain", next(s));
		assertEquals("end", next(s));
		assertFalse(s.hasMore());
		// Past the end, readValue returns an empty array rather than null or an exception.
		assertEquals(0, s.readValue().length);

		// nested lists with a quoted ')' and a literal inside stay one value
		ByteScanner nested = new ByteScanner("(1 (\"a)\" {2}\r\n))) x)".getBytes(StandardCharsets.ISO_8859_1), true);
		assertEquals("1", next(nested));
		assertEquals("(\"a)\" {2}\r\n)))", next(nested));
		assertEquals("x", next(nested));

		// the last quoted value, escapes kept
		assertEquals("a\\\"b", new String(new ByteScanner("* LIST () \"/\" \"a\\\"b\"".getBytes(StandardCharsets.ISO_8859_1)).readQuoted(), StandardCharsets.ISO_8859_1));
		assertEquals("INBOX", new String(new ByteScanner("\"INBOX\"".getBytes(StandardCharsets.ISO_8859_1)).readQuoted(), StandardCharsets.ISO_8859_1));
		assertEquals(0, new ByteScanner("* LIST () NIL INBOX".getBytes(StandardCharsets.ISO_8859_1)).readQuoted().length);
		// quote escapes inner quotes; with true, an input already wrapped in quotes loses its
		// outer pair first, so both calls give the same text.
		assertEquals("\"a\\\"b\"", ByteScanner.quote("a\"b", false));
		assertEquals("\"a\\\"b\"", ByteScanner.quote("\"a\"b\"", true));
	}

	/**
	 * AES-128-GCM content, a KEK recipient with a fresh random key, and one authenticated
	 * content-hint attribute: the result carries authAttrs and a MAC but no unauthAttrs.
	 */
	static CMSAuthEnvelopedData authEnveloped() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(128);
		CMSAuthEnvelopedDataGenerator gen = new CMSAuthEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKEKRecipientInfoGenerator(new byte[] { 1, 2, 3 }, kg.generateKey()));
		gen.setAuthenticatedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(
				new Attribute(CMSAttributes.contentHint, new DERSet(new DERUTF8String("note"))))));
		return gen.generate(new CMSProcessableByteArray("hello".getBytes(StandardCharsets.US_ASCII)),
				(OutputAEADEncryptor) new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_GCM).setProvider(new BouncyCastleProvider()).build());
	}

	@Test
	void decodesAndEncodesAuthEnvelopedData() throws Exception {
		CMSAuthEnvelopedData data = authEnveloped();
		byte[] ber = data.getEncoded();
		ContentInfo info = new ContentInfo();
		// decode returns the offset it reached; given the whole encoding, it consumes it in one
		// call.
		assertEquals(ber.length, info.decode(ber, 0));
		assertTrue(info.complete);
		assertEquals("1.2.840.113549.1.9.16.1.23", info.header.objectId);
		FramedSegmentCodec env = (FramedSegmentCodec) info.innerContent;
		assertTrue(env.authAttrs.isPresent());
		assertEquals(data.getAuthAttrs().size(), env.authAttrs.elements.size());
		assertArrayEquals(data.getMac(), env.mac.value);
		assertFalse(env.unauthAttrs.isPresent());

		// DER in, the same DER out
		byte[] der = data.toASN1Structure().getEncoded(ASN1Encoding.DER);
		ContentInfo again = new ContentInfo();
		again.decode(der, 0);
		Encoder encoder = new Encoder();
		again.encode(encoder);
		assertArrayEquals(der, encoder.toByteArray());
	}

	@Test
	void contentInfoDecodesAsItsBytesComeAndRefusesUnknownTypes() throws Exception {
		byte[] der = authEnveloped().toASN1Structure().getEncoded(ASN1Encoding.DER);
		// 35 bytes more each call (one stop inside authAttrs), at the offset the last call returned: as decoded at once
		ContentInfo info = new ContentInfo();
		// Each call gets a longer prefix plus the offset the last call returned, so the decoder
		// must keep its partial state in info; complete turns true only once every byte is seen.
		for (int n = 35, at = 0; n < der.length + 35; n += 35) {
			at = info.decode(Arrays.copyOf(der, Math.min(n, der.length)), at);
			assertEquals(n >= der.length, info.complete);
		}
		Encoder encoder = new Encoder();
		info.encode(encoder);
		assertArrayEquals(der, encoder.toByteArray());

		// other content types are carried whole
		byte[] signed = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(new byte[] { 1 }), true).getEncoded(ASN1Encoding.DER);
		ContentInfo sd = new ContentInfo();
		sd.decode(signed, 0);
		assertInstanceOf(SignedDataContent.class, sd.innerContent);
		encoder = new Encoder();
		sd.encode(encoder);
		assertArrayEquals(signed, encoder.toByteArray());

		// An object identifier no content type maps to is refused with code 224.
		byte[] unknown = { 0x30, 0x06, 0x06, 0x02, 0x2A, 0x03, (byte) 0xA0, 0x00 };
		AsnProcessingException e = assertThrows(AsnProcessingException.class, () -> new ContentInfo().decode(unknown, 0));
		assertEquals(224, e.getCode());
	}
}
