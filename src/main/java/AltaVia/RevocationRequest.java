package AltaVia;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A certificate: the one under a revocation or host check, the peer's certificate, a signing certificate.
 */
public class RevocationRequest {
    /** Store type of a PEM or base64 text blob. */
    public static final int PEM_BLOB = 7;

    private final X509Certificate certificate;

    /**
     * Takes from the store the first certificate whose subject contains subject ("*": the first).
     * Only PEM_BLOB stores are read; they hold certificates only, so password is not needed.
     */
    public RevocationRequest(int storeType, String store, String password, String subject) {
        if (storeType != PEM_BLOB) {
            throw new JoseException("Unsupported certificate store type: " + storeType);
        }
        certificate = select(parseAll(store), subject);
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
    }

    public X509Certificate getCertificate() {
        return certificate;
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
