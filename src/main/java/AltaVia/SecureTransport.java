package AltaVia;

import java.net.Socket;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLSocket;

/**
 * Base of the secure socket transports: the TLS settings, the socket being secured, and the owner's events.
 * An owner that is a ResultSink gets the certificate prompts (writeBlob: certificate, subject, issuer, status,
 * accept) and the status messages (writeText).
 */
abstract class SecureTransport {

    /** The flags of SSLEnabledProtocols and the JSSE names they stand for */
    protected final int[] protocolFlags = { 12, 48, 192, 768, 3072, 12288 };
    protected final String[] protocolNames = { "SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };

    protected String defaultAlgorithm = "PKIX";
    protected String trustAlgorithm = "PKIX";
    protected String protocol;
    protected String trustProvider;
    protected String sslProvider;
    protected String alpnProtocols;
    protected String additionalTrustedCerts;
    protected String configuredHost = "";
    protected boolean fipsEnabled = FipsConfig.fipsEnabled;
    protected int tlsVersions;
    protected RevocationRequest clientCert;
    protected X509Certificate trustedCert;
    protected final Revocation revocation = new Revocation();

    protected final Object client;
    protected final Object lock = new Object();
    protected Socket rawSocket;
    protected SSLSocket sslSocket;
    protected String peerName;
    protected RevocationRequest peerCertificateInfo;
    private boolean serverMode;
    private Exception error;

    /** The OCSP and CRL check levels (0: no check) and the check's timeout in seconds */
    static class Revocation {
        int ocspLevel;
        int crlLevel;
        int timeout;

        int getTimeout() {
            return timeout;
        }
    }

    /**
     * Reads the settings: SSLContextProtocol, SSLProvider, SSLTrustProvider, SSLEnabledProtocols, ALPNProtocols,
     * SSLAcceptServerCert (the certificate to trust, PEM or base64), SSLCACerts (more trusted certificates),
     * SSLCertStore with SSLCertStorePassword and SSLCertSubject (the own certificate, a PEM blob),
     * OCSPCheckLevel, CRLCheckLevel and RevocationTimeout.
     */
    SecureTransport(ConnectionSettings settings, Object scope) throws Exception {
        client = scope;
        protocol = setting(settings, "SSLContextProtocol", "TLS");
        sslProvider = setting(settings, "SSLProvider", "");
        trustProvider = setting(settings, "SSLTrustProvider", "");
        tlsVersions = Integer.parseInt(setting(settings, "SSLEnabledProtocols", "16128"));
        alpnProtocols = setting(settings, "ALPNProtocols", "");
        additionalTrustedCerts = setting(settings, "SSLCACerts", "");
        String accept = setting(settings, "SSLAcceptServerCert", "");
        if (accept.length() > 0)
            trustedCert = new RevocationRequest(HeaderUtil.toBytes(accept)).getCertificate();
        String store = setting(settings, "SSLCertStore", "");
        if (store.length() > 0)
            clientCert = new RevocationRequest(RevocationRequest.PEM_BLOB, store, setting(settings, "SSLCertStorePassword", ""),
                    setting(settings, "SSLCertSubject", "*"));
        revocation.ocspLevel = Integer.parseInt(setting(settings, "OCSPCheckLevel", "0"));
        revocation.crlLevel = Integer.parseInt(setting(settings, "CRLCheckLevel", "0"));
        revocation.timeout = Integer.parseInt(setting(settings, "RevocationTimeout", "0"));
    }

    private static String setting(ConnectionSettings settings, String name, String def) {
        String value = settings == null ? null : settings.getProperty(name);
        return value == null ? def : value;
    }

    protected abstract void initKeyManagers();

    protected abstract void initTrustManagers() throws JoseException;

    protected abstract void clearContext();

    protected abstract Object getContext();

    protected abstract void setContext(Object ctx);

    protected abstract void createSslSocket(Socket socket, String host, boolean serverMode, Object ssl, boolean autoClose)
            throws JoseException;

    /**
     * Secures a connected socket and does the handshake.
     * @param host the host name the certificate is checked for; null or "" for the socket's address
     * @param session a previous SSLSession to resume, or null
     */
    public SSLSocket startSsl(Socket socket, String host, boolean serverMode, Object session) throws JoseException {
        rawSocket = socket;
        configuredHost = host == null ? "" : host;
        this.serverMode = serverMode;
        error = null;
        createSslSocket(socket, host, serverMode, session, true);
        return sslSocket;
    }

    /** Enables the protocols and does the handshake; an error noted while the socket was made fails it */
    protected void finishSocket() throws JoseException {
        try {
            if (error == null)
                enableProtocols(serverMode);
            if (error == null) {
                sslSocket.startHandshake();
                log("Secure connection established: " + sslSocket.getSession().getProtocol());
            }
        } catch (Exception ex) {
            notifyError(ex);
        }
        if (error != null) {
            try {
                (sslSocket != null ? sslSocket : rawSocket).close();
            } catch (Exception e) {
            }
            throw error instanceof JoseException ? (JoseException) error : new JoseException(error);
        }
    }

    protected void enableProtocols(boolean serverMode) {
        sslSocket.setUseClientMode(!serverMode);
    }

    protected int getTlsVersions() {
        return tlsVersions;
    }

    protected String encodeCertificate(X509Certificate cert) throws CertificateEncodingException {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    /** Asks the owner whether to go on with a server certificate; accept[0] holds the verdict so far */
    protected void promptServerCertificate(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
        if (client instanceof ResultSink)
            ((ResultSink) client).writeBlob(cert, subject, issuer, status, accept);
    }

    /** Asks the owner whether to go on with a client certificate; accept[0] holds the verdict so far */
    protected void promptClientCertificate(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
        promptServerCertificate(cert, subject, issuer, status, accept);
    }

    protected void log(String message) {
        if (client instanceof ResultSink)
            ((ResultSink) client).writeText(message);
    }

    /** Notes the first error; finishSocket fails with it */
    protected void notifyError(Exception ex) {
        log("Error: " + JoseException.describe(ex));
        if (error == null)
            error = ex;
    }
}
