package AltaVia;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A certificate: the one under a revocation or host check, the peer's certificate, a signing certificate.
 */
public class RevocationRequest {
    /** Store type of a PEM or base64 text blob. */
    public static final int PEM_BLOB = 7;
    private static final Pattern KEY = Pattern.compile("-----BEGIN PRIVATE KEY-----([^-]*)-----END PRIVATE KEY-----");

    private final X509Certificate certificate;
    private final List<X509Certificate> chain;
    private PrivateKey privateKey;

    /**
     * Takes from the store the first certificate whose subject contains subject ("*": the first).
     * Only PEM_BLOB stores are read; besides certificates they may hold an unencrypted PKCS#8 private key,
     * so password is not needed.
     */
    public RevocationRequest(int storeType, String store, String password, String subject) {
        if (storeType != PEM_BLOB) {
            throw new JoseException("Unsupported certificate store type: " + storeType);
        }
        Matcher key = KEY.matcher(store);
        chain = parseAll(key.replaceAll(""));
        certificate = select(chain, subject);
        if (key.reset().find()) {
            try {
                privateKey = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm())
                        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key.group(1).trim())));
            } catch (GeneralSecurityException e) {
                throw new JoseException(e);
            }
        }
    }

    /** The certificate in DER form or as PEM or base64 text; of a chain, the first. */
    public RevocationRequest(byte[] encoded) {
        List<X509Certificate> certs;
        if (encoded.length > 0 && encoded[0] == 0x30) {
            certs = new ArrayList<>();
            certs.add(generate(encoded));
        } else {
            certs = parseAll(new String(encoded, StandardCharsets.ISO_8859_1));
        }
        certificate = select(certs, "*");
        chain = certs;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The private key of the certificate, or null when its store has none. */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getKeyAlgorithm() {
        return certificate.getPublicKey().getAlgorithm();
    }

    public String getAlias() {
        return certificate.getSubjectX500Principal().getName();
    }

    /** The certificate, then the other certificates of its store. */
    public Certificate[] getCertificateChain() {
        List<Certificate> list = new ArrayList<>(chain);
        list.remove(certificate);
        list.add(0, certificate);
        return list.toArray(new Certificate[0]);
    }

    /** The certificate in DER form. */
    public byte[] getEncoded() {
        try {
            return certificate.getEncoded();
        } catch (CertificateException e) {
            throw new JoseException(e);
        }
    }

    /** The certificates in text: PEM blocks, or base64 ones, one a line. */
    static List<X509Certificate> parseAll(String text) {
        List<X509Certificate> certs = new ArrayList<>();
        if (text.contains("-----BEGIN")) {
            try {
                for (Certificate c : CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)))) {
                    certs.add((X509Certificate) c);
                }
            } catch (CertificateException e) {
                throw new JoseException(e);
            }
        } else {
            for (String line : text.split("[\r\n]+")) {
                if (line.trim().length() > 0) {
                    certs.add(generate(Base64.getMimeDecoder().decode(line.trim())));
                }
            }
        }
        return certs;
    }

    private static X509Certificate generate(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new JoseException(e);
        }
    }

    private static X509Certificate select(List<X509Certificate> certs, String subject) {
        for (X509Certificate c : certs) {
            if (subject.equals("*") || c.getSubjectX500Principal().getName().toLowerCase().contains(subject.toLowerCase())) {
                return c;
            }
        }
        throw new JoseException("No certificate found for subject \"" + subject + "\".");
    }
}
