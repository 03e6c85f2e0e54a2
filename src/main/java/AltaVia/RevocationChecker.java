package AltaVia;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate checks of the TLS layer: chain and revocation, host name, fingerprints.
 */
public class RevocationChecker {

    /** Lower-case hex digest of data; alg is "MD5", "SHA1", "SHA256"... */
    public static String hash(String alg, byte[] data) {
        String name = alg.toUpperCase().startsWith("SHA") && alg.indexOf('-') < 0 ? "SHA-" + alg.substring(3) : alg;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(name).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new JoseException(e);
        }
    }

    /**
     * Builds a path from cert through the certificates in chain (base64 or PEM) to a trust anchor: one in
     * trustedCerts, or a root the JDK trusts when trustedCerts is empty. When cert names an OCSP responder
     * or CRL distribution point (its URL goes to url[0]), its revocation is checked there, network errors
     * being soft failures. timeout is in seconds, 0 for none.
     * responder and flags are not used (the callers pass "" and 0).
     * @return 0 when valid, else 1 with the reason in error[0]
     */
    public static int check(RevocationRequest cert, String chain, String trustedCerts, String responder, int flags,
            String[] error, String[] url, int timeout) {
        X509Certificate end = cert.getCertificate();
        String ocsp = uriIn(end, "1.3.6.1.5.5.7.1.1");
        url[0] = ocsp.length() > 0 ? ocsp : uriIn(end, "2.5.29.31");
        FutureTask<Object> task = new FutureTask<>(() -> {
            build(end, chain, trustedCerts, url[0].length() == 0 ? null : ocsp.length() > 0
                    ? EnumSet.noneOf(PKIXRevocationChecker.Option.class) : EnumSet.of(PKIXRevocationChecker.Option.PREFER_CRLS));
            return null;
        });
        try {
            if (timeout > 0) {
                Thread t = new Thread(task);
                t.setDaemon(true);
                t.start();
                task.get(timeout, TimeUnit.SECONDS);
            } else {
                task.run();
                task.get();
            }
            return 0;
        } catch (ExecutionException e) {
            error[0] = JoseException.describe(e.getCause());
        } catch (TimeoutException e) {
            error[0] = "The certificate check timed out.";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            error[0] = JoseException.describe(e);
        }
        return 1;
    }

    /** revocation: null for no revocation check, else the options besides end-entity-only, soft-fail and no-fallback. */
    private static void build(X509Certificate end, String chain, String trustedCerts, Set<PKIXRevocationChecker.Option> revocation)
            throws Exception {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate c : trustedCerts.trim().length() > 0 ? RevocationRequest.parseAll(trustedCerts) : systemRoots()) {
            anchors.add(new TrustAnchor(c, null));
        }
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(end);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        List<X509Certificate> pool = new ArrayList<>(RevocationRequest.parseAll(chain));
        pool.add(end);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
        params.setRevocationEnabled(false);
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
        if (revocation != null) {
            PKIXRevocationChecker rc = (PKIXRevocationChecker) builder.getRevocationChecker();
            revocation.addAll(EnumSet.of(PKIXRevocationChecker.Option.ONLY_END_ENTITY, PKIXRevocationChecker.Option.SOFT_FAIL,
                    PKIXRevocationChecker.Option.NO_FALLBACK));
            rc.setOptions(revocation);
            params.addCertPathChecker(rc);
        }
        builder.build(params);
    }

    private static List<X509Certificate> systemRoots() throws Exception {
        TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        f.init((KeyStore) null);
        for (TrustManager m : f.getTrustManagers()) {
            if (m instanceof X509TrustManager) {
                return Arrays.asList(((X509TrustManager) m).getAcceptedIssuers());
            }
        }
        return new ArrayList<>();
    }

    /**
     * The first URI (a [6] IA5String) in the extension oid, or "": in the authority information access one,
     * only an OCSP responder's (after id-ad-ocsp, which ends 30 01).
     */
    private static String uriIn(X509Certificate cert, String oid) {
        byte[] ext = cert.getExtensionValue(oid);
        for (int i = 2; ext != null && i + 2 < ext.length; i++) {
            int len = ext[i + 1] & 0xff;
            boolean ocsp = ext[i - 2] == 0x30 && ext[i - 1] == 0x01;
            if (ext[i] == (byte) 0x86 && len < 0x80 && i + 2 + len <= ext.length && (ocsp || oid.startsWith("2."))) {
                return new String(ext, i + 2, len, StandardCharsets.ISO_8859_1);
            }
        }
        return "";
    }

    /**
     * Whether cert is issued to host: an IP address or DNS name among its subject alternative names.
     * @return 0 when it is, else 1 with the reason in error[0]
     */
    public static int checkHost(String host, RevocationRequest cert, String[] error) {
        try {
            Collection<List<?>> names = cert.getCertificate().getSubjectAlternativeNames();
            for (List<?> name : names == null ? new ArrayList<List<?>>() : names) {
                String value = name.get(1).toString();
                if (value.equalsIgnoreCase(host) || ((Integer) name.get(0) == 7 && host.indexOf(':') >= 0
                        && InetAddress.getByName(value).equals(InetAddress.getByName(host)))) {
                    return 0;
                }
            }
        } catch (Exception e) {
            error[0] = JoseException.describe(e);
            return 1;
        }
        error[0] = "The certificate is not issued to \"" + host + "\".";
        return 1;
    }
}
