package AltaVia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Vector;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JOSE client: signs its input as a JWS, in compact or flattened JSON serialization with the payload attached or
 * detached, and verifies a JWS, giving its payload; the signature itself is JwsSigner's. Algorithm is a number: 0-2
 * HS256/384/512, 3-5 RS256/384/512, 6-8 ES256/384/512. An HMAC key is the key bytes themselves; an RSA or EC key is
 * DER or PEM, PKCS#8 to sign and X.509 to verify. KeyEncoding says how the key bytes are written: 0 raw, 1 base64,
 * 2 hex, 3 base64url. Input and output are bytes, or files when their names are set. The client's log messages and progress go to its sink.
 */
public class CryptoClient
{
	private static final String[] ALGORITHMS = {"HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512"};

	/** True while the owner sets the client's first values: the client then fires no events. */
	public boolean initializing;
	private final ClientEventSink sink;
	private boolean overwrite, detachedPayload, compactSerialization;
	private int algorithm, keyEncoding;
	private String keyId = "", inputFile = "", outputFile = "";
	private byte[] keyBytes = {}, inputBytes = {}, outputBytes = {};

	/** A client whose events go to sink, for the owner that shows them (this client needs nothing of the owner). */
	public CryptoClient(ClientEventSink sink, Object owner)
	{
		this.sink = sink;
	}

	public void setOverwrite(boolean overwrite) { this.overwrite = overwrite; }
	public void setAlgorithm(int algorithm) throws JoseException
	{
		if (algorithm < 0 || algorithm >= ALGORITHMS.length) throw new JoseException(101, "Unknown algorithm: " + algorithm);
		this.algorithm = algorithm;
	}
	public void setKeyId(String keyId) { this.keyId = keyId; }
	public void setKeyBytes(byte[] keyBytes) { this.keyBytes = keyBytes; }
	public void setInputBytes(byte[] inputBytes) { this.inputBytes = inputBytes; }
	public void setOutputBytes(byte[] outputBytes) { this.outputBytes = outputBytes; }
	public void setInputFile(String inputFile) { this.inputFile = inputFile; }
	public void setOutputFile(String outputFile) { this.outputFile = outputFile; }
	public void setDetachedPayload(boolean detachedPayload) { this.detachedPayload = detachedPayload; }
	public void setKeyEncoding(int keyEncoding) { this.keyEncoding = keyEncoding; }
	public void setCompactSerialization(boolean compactSerialization) { this.compactSerialization = compactSerialization; }

	/**
	 * Reads ("Name") or sets ("Name=Value") a setting: Algorithm, KeyId, Key, KeyEncoding, InputData, InputFile,
	 * OutputFile, OutputData (read only), Overwrite, DetachedPayload, CompactSerialization. Text data is UTF-8.
	 */
	public String configure(String setting) throws JoseException
	{
		PropertyRequest p = new PropertyRequest(setting);
		boolean q = p.isQuery();
		String v = p.getString();
		if (p.is("Algorithm")) { if (q) return "" + algorithm; setAlgorithm(p.getInt()); }
		else if (p.is("KeyId")) { if (q) return keyId; setKeyId(v); }
		else if (p.is("Key")) { if (q) return new String(keyBytes, StandardCharsets.UTF_8); setKeyBytes(v.getBytes(StandardCharsets.UTF_8)); }
		else if (p.is("KeyEncoding")) { if (q) return "" + keyEncoding; setKeyEncoding(p.getInt()); }
		else if (p.is("InputData")) { if (q) return new String(inputBytes, StandardCharsets.UTF_8); setInputBytes(v.getBytes(StandardCharsets.UTF_8)); }
		else if (p.is("InputFile")) { if (q) return inputFile; setInputFile(v); }
		else if (p.is("OutputFile")) { if (q) return outputFile; setOutputFile(v); }
		else if (p.is("OutputData") && q) return new String(outputBytes, StandardCharsets.UTF_8);
		else if (p.is("Overwrite")) { if (q) return "" + overwrite; setOverwrite(p.getBoolean()); }
		else if (p.is("DetachedPayload")) { if (q) return "" + detachedPayload; setDetachedPayload(p.getBoolean()); }
		else if (p.is("CompactSerialization")) { if (q) return "" + compactSerialization; setCompactSerialization(p.getBoolean()); }
		else throw new JoseException(102, "Unknown setting: " + setting);
		return "";
	}

	/** Signs the input; the JWS goes to the output. */
	public void sign() throws JoseException
	{
		byte[] payload = readInput();
		String alg = ALGORITHMS[algorithm];
		fireMessage(1, "Signing " + payload.length + " bytes with " + alg + ".");
		JsonWriter header = new JsonWriter(null, null);
		header.beginObject();
		header.writeField("alg", alg, JsonValueType.STRING);
		if (!keyId.isEmpty()) header.writeField("kid", keyId, JsonValueType.STRING);
		header.endObject();
		String head = StringUtils.base64UrlEncode(HeaderUtil.toBytes(header.getText())), body = StringUtils.base64UrlEncode(payload);
		try
		{
			String signature = StringUtils.base64UrlEncode(JwsSigner.sign(alg, key(true), HeaderUtil.toBytes(head + "." + body)));
			String jws = compactSerialization ? head + "." + (detachedPayload ? "" : body) + "." + signature
				: "{" + (detachedPayload ? "" : "\"payload\":\"" + body + "\",") + "\"protected\":\"" + head + "\",\"signature\":\"" + signature + "\"}";
			writeOutput(jws.getBytes(StandardCharsets.UTF_8));
		}
		catch (GeneralSecurityException | IllegalArgumentException | ClassCastException ex) { throw new JoseException(ex); }
		fireProgress(payload.length);
	}

	/** Verifies the JWS (compact or flattened JSON) in the input with the set algorithm and key; its payload goes to the output. */
	public void verify() throws JoseException
	{
		byte[] input = readInput();
		String text = new String(input, StandardCharsets.UTF_8).trim();
		String alg = ALGORITHMS[algorithm];
		String[] parts = text.split("\\.", -1);
		if (text.startsWith("{"))
		{
			Vector json = JoseBase.parseParams(text);
			parts = new String[] {JoseBase.find(json, "protected"), JoseBase.find(json, "payload"), JoseBase.find(json, "signature")};
		}
		if (parts.length != 3 || Arrays.asList(parts).contains(null))
			throw new JoseException(106, "The input is not a JWS.");
		try
		{
			Vector header = JoseBase.parseParams(HeaderUtil.toText(Base64.getUrlDecoder().decode(parts[0])));
			String signedWith = JoseBase.find(header, "alg");
			fireMessage(1, "Verifying a " + signedWith + " signature, key id " + JoseBase.find(header, "kid") + ".");
			if (!alg.equals(signedWith))
				throw new JoseException(103, "The JWS is signed with " + signedWith + ", not " + alg + ".");
			if (!JwsSigner.verify(alg, key(false), HeaderUtil.toBytes(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2])))
				throw new JoseException(104, "The signature is not valid.");
			writeOutput(Base64.getUrlDecoder().decode(parts[1]));
		}
		catch (GeneralSecurityException | IllegalArgumentException | ClassCastException ex) { throw new JoseException(ex); }
		fireProgress(input.length);
	}

	/** The HMAC secret, or the RSA or EC key: private to sign, public to verify. */
	private Key key(boolean isPrivate) throws GeneralSecurityException
	{
		return algorithm < 3 ? new SecretKeySpec(key(), "HMAC") : CertificateLoader.readKey(key(), algorithm < 6 ? "RSA" : "EC", isPrivate);
	}

	private byte[] key()
	{
		String text = new String(keyBytes, StandardCharsets.ISO_8859_1).trim();
		switch (keyEncoding)
		{
			case 1: return Base64.getMimeDecoder().decode(text);
			case 2: return HexFormat.of().parseHex(text);
			case 3: return Base64.getUrlDecoder().decode(text);
			default: return keyBytes;
		}
	}

	private byte[] readInput() throws JoseException
	{
		try { return inputFile.isEmpty() ? inputBytes : Files.readAllBytes(new File(inputFile).toPath()); }
		catch (IOException ex) { throw new JoseException(ex); }
	}

	private void writeOutput(byte[] data) throws JoseException
	{
		if (outputFile.isEmpty()) { outputBytes = data; return; }
		File file = new File(outputFile);
		if (file.exists() && !overwrite) throw new JoseException(105, "The output file exists: " + outputFile);
		try { Files.write(file.toPath(), data); }
		catch (IOException ex) { throw new JoseException(ex); }
	}

	private void fireMessage(int severity, String message)
	{
		if (!initializing && sink != null) sink.onMessage(severity, message);
	}

	private void fireProgress(long bytes)
	{
		if (!initializing && sink != null) sink.onProgress(bytes, 100);
	}
}
