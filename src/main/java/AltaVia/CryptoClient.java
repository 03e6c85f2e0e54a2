package AltaVia;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSObjectJSON;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.JSONObjectUtils;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

/**
 * The JOSE client: signs its input as a JWS, in compact or flattened JSON serialization with the payload attached or
 * detached, and verifies a JWS, giving its payload. Algorithm is a number: 0-2 HS256/384/512, 3-5 RS256/384/512, 6-8
 * ES256/384/512, 9-11 PS256/384/512. An HMAC key is the key bytes themselves; an RSA or EC key is DER, PKCS#8 to sign
 * and X.509 to verify. KeyEncoding says how the key bytes are written: 0 raw, 1 base64, 2 hex, 3 base64url. Input and
 * output are bytes, or files when their names are set. The client's log messages and progress go to its sink.
 */
public class CryptoClient
{
	private static final JWSAlgorithm[] ALGORITHMS = {JWSAlgorithm.HS256, JWSAlgorithm.HS384, JWSAlgorithm.HS512,
		JWSAlgorithm.RS256, JWSAlgorithm.RS384, JWSAlgorithm.RS512, JWSAlgorithm.ES256, JWSAlgorithm.ES384,
		JWSAlgorithm.ES512, JWSAlgorithm.PS256, JWSAlgorithm.PS384, JWSAlgorithm.PS512};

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
	public byte[] getOutputBytes() { return outputBytes; }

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
		JWSAlgorithm alg = ALGORITHMS[algorithm];
		fireMessage(1, "Signing " + payload.length + " bytes with " + alg + ".");
		try
		{
			JWSHeader header = new JWSHeader.Builder(alg).keyID(keyId.isEmpty() ? null : keyId).build();
			JWSSigner signer = algorithm < 3 ? new MACSigner(key())
				: algorithm < 6 || algorithm > 8 ? new RSASSASigner(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key())))
				: new ECDSASigner((ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key())));
			String jws;
			if (compactSerialization)
			{
				JWSObject jwsObject = new JWSObject(header, new Payload(payload));
				jwsObject.sign(signer);
				jws = jwsObject.serialize(detachedPayload);
			}
			else
			{
				JWSObjectJSON jwsObject = new JWSObjectJSON(new Payload(payload));
				jwsObject.sign(header, signer);
				Map<String, Object> json = jwsObject.toFlattenedJSONObject();
				if (detachedPayload) json.remove("payload");
				jws = JSONObjectUtils.toJSONString(json);
			}
			writeOutput(jws.getBytes(StandardCharsets.UTF_8));
		}
		catch (JOSEException | GeneralSecurityException ex) { throw new JoseException(ex); }
		fireProgress(payload.length);
	}

	/** Verifies the JWS in the input with the set algorithm and key; its payload goes to the output. */
	public void verify() throws JoseException
	{
		byte[] input = readInput();
		String text = new String(input, StandardCharsets.UTF_8).trim();
		JWSAlgorithm alg = ALGORITHMS[algorithm];
		try
		{
			JWSVerifier verifier = algorithm < 3 ? new MACVerifier(key())
				: algorithm < 6 || algorithm > 8 ? new RSASSAVerifier((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key())))
				: new ECDSAVerifier((ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key())));
			JWSObject jws = text.startsWith("{") ? JWSObjectJSON.parse(text).getSignatures().get(0).toJWSObject() : JWSObject.parse(text);
			fireMessage(1, "Verifying a " + jws.getHeader().getAlgorithm() + " signature, key id " + jws.getHeader().getKeyID() + ".");
			if (!alg.equals(jws.getHeader().getAlgorithm()))
				throw new JoseException(103, "The JWS is signed with " + jws.getHeader().getAlgorithm() + ", not " + alg + ".");
			if (!jws.verify(verifier))
				throw new JoseException(104, "The signature is not valid.");
			writeOutput(jws.getPayload().toBytes());
		}
		catch (JOSEException | GeneralSecurityException | ParseException ex) { throw new JoseException(ex); }
		fireProgress(input.length);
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
