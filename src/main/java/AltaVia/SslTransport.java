/*
 * Supplies the JSSE side of a secure transport. It builds an SSLContext from wrapped platform
 * trust managers and an optional client-certificate key manager, layers an SSLSocket over an
 * existing socket, and limits that socket to the configured TLS versions and ALPN list.
 * Certificate checks go through ValidatingTrustManager, which combines the platform verdict with a
 * user-accepted certificate, revocation checks, additional trusted certificates and an IP host
 * check, and then lets the prompt callbacks decide. Setup errors are reported through notifyError
 * rather than thrown.
 */
package AltaVia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Handle secure socket layers
 *
 */
class SslTransport extends SecureTransport {

    /**
     * Built by createSslSocket when no reusable session is given or none exists yet; clearContext
     * drops it.
     */
    private SSLContext sslContext;
    /**
     * Null until initTrustManagers runs; once it is set, later context rebuilds reuse the same
     * wrappers.
     */
    private X509TrustManager[] trustManagers;
    /**
     * Holds a ClientKeyManager only when clientCert is set; while it stays null, createSslSocket
     * calls initKeyManagers again on each context rebuild.
     */
    private KeyManager[] keyManagers;

    /**
     * Sets trustAlgorithm to the platform's default TrustManagerFactory algorithm; if that lookup
     * fails, the inherited values stay as they were.
     */
    SslTransport(ConnectionSettings settings, Object scope) throws Exception {

        super(settings, scope);

        try {
            defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            trustAlgorithm = defaultAlgorithm;

        } catch (Exception e) {
        }

        try {
            // Probe the configured protocol once; failures are ignored here
            SSLContext ctx = SSLContext.getInstance(protocol);
            ctx.init(null, null, null);

        } catch (Throwable t) {
        }

    }

    @Override
    protected void initKeyManagers() {
        if (clientCert != null)
            keyManagers = new X509KeyManager[] { new ClientKeyManager() };
        else
            keyManagers = null;

    }

    /**
     * Wraps each manager from a TrustManagerFactory for trustAlgorithm, taken from trustProvider
     * unless that is empty, in a ValidatingTrustManager. The cast expects X509TrustManager
     * instances, and any failure surfaces as JoseException.
     */
    @Override
    protected void initTrustManagers() throws JoseException {

        try {
            trustManagers = null;

            TrustManagerFactory vtmf = trustProvider.length() == 0 ? TrustManagerFactory.getInstance(trustAlgorithm)
                    : TrustManagerFactory.getInstance(trustAlgorithm, trustProvider);

            KeyStore systemCertStore = null;

            // A null KeyStore makes the factory load the runtime's default trust material.
            vtmf.init(systemCertStore);

            TrustManager[] tms = vtmf.getTrustManagers();

            trustManagers = new X509TrustManager[tms.length];

            for (int i = 0; i < tms.length; i++) {
                trustManagers[i] = new ValidatingTrustManager((X509TrustManager) tms[i]);
            }

        } catch (Exception ex) {
            throw new JoseException(ex);
        }
    }

    class ValidatingTrustManager implements X509TrustManager {

        private X509TrustManager delegate;

        public ValidatingTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        /**
         * delegateEx holds the current rejection and err the message for the prompt, and each
         * later stage may clear or replace both. For example, a chain the platform rejects but
         * whose leaf equals trustedCert ends this stage with delegateEx null, so accept starts
         * true unless a later stage rejects it again.
         */
        private void checkTrusted(X509Certificate[] x509Certificates, String type, boolean isServer) throws CertificateException {

            CertificateException delegateEx = null;
            String err = null;

            try {
                if (isServer)
                    delegate.checkServerTrusted(x509Certificates, type);
                else
                    delegate.checkClientTrusted(x509Certificates, type);

                err = "Certificate is trusted by the system";

            } catch (CertificateException ex) {
                delegateEx = ex;
                err = "Certificate is not trusted by the system" + " because \"" + ex.getMessage() + "\"";
            }

            String subject = "";
            String issuer = "";

            String base64_encoded = "";

            String addl_trust_chain = "";

            // The later stages need the leaf at index 0; with a null or empty chain, subject,
            // issuer and the encoded text stay empty and the platform verdict alone seeds accept.
            if (x509Certificates != null && x509Certificates.length > 0) {
                X509Certificate cert = x509Certificates[0];

                base64_encoded = encodeCertificate(cert);

                subject = cert.getSubjectDN().getName();
                issuer = cert.getIssuerDN().toString();

                if (isServer && delegateEx != null && cert.equals(trustedCert)) {
                    // Certificate is accepted by the user, clear the exception
                    err = "Certificate is trusted by the user";

                    delegateEx = null;
                }

                // Intermediate certificates, each followed by CRLF, form the extra chain passed to
                // the revocation and chain-building checks.
                for (int i = 1; i < x509Certificates.length; i++) {
                    addl_trust_chain += encodeCertificate(x509Certificates[i]) + "\r\n";
                }

                String rev_err = "";
                RevocationRequest rev_req = null;

                // When OCSP or CRL checking is enabled, its result overrides what came before:
                // zero clears even a platform rejection, and non-zero rejects even a chain the
                // platform trusted.
                if (revocation.ocspLevel > 0 || revocation.crlLevel > 0) {
                    int rev_to = revocation.getTimeout();

                    String[] local_err = new String[1];
                    String[] rev_url = new String[1];

                    if (rev_req == null) {
                        int cert_fmt = RevocationRequest.PEM_BLOB;

                        rev_req = new RevocationRequest(cert_fmt, base64_encoded, "", "*");
                    }

                    int rev_err_info = RevocationChecker.check(rev_req, addl_trust_chain, "", "", 0, local_err, rev_url,
                            rev_to);

                    if (rev_err_info == 0) {
                        rev_err = "OCSP/CRL check OK.";
                        delegateEx = null;
                        err = rev_err;
                    } else {
                        rev_err = "OCSP/CRL check failed.";
                        delegateEx = new CertificateException(rev_err);
                        err = rev_err;
                    }
                }


                // Only server certificates that are still rejected try a chain built from
                // additionalTrustedCerts; on failure delegateEx is kept and only the message
                // changes.
                if (isServer && delegateEx != null && !StringUtils.isBlank(additionalTrustedCerts)) {
                    String[] local_err = new String[1];
                    String[] rev_url = new String[1];

                    if (rev_req == null) {
                        int cert_fmt = RevocationRequest.PEM_BLOB;

                        rev_req = new RevocationRequest(cert_fmt, base64_encoded, "", "*");
                    }

                    int rev_err_info = RevocationChecker.check(rev_req, addl_trust_chain, additionalTrustedCerts, "", 0, local_err, rev_url, 0);

                    if (rev_err_info == 0) {
                        err = "Certificate is trusted by the additional trusted certificates.";

                        delegateEx = null;

                    } else {
                        err = "No certificate chain can be built with the additional trusted certificates.";
                    }
                }

                // A configured host takes precedence; otherwise the connected peer's address text
                // is used.
                String host_name = StringUtils.isBlank(configuredHost) ? rawSocket.getInetAddress().getHostAddress()
                        : configuredHost;

                // An accepted server certificate reached by IP address is also passed to
                // checkHost, and a non-zero result rejects it with the message written into
                // local_err.
                if (delegateEx == null && isServer && IpAddressUtil.isIpAddress(host_name)) {
                    String[] local_err = new String[1];

                    if (rev_req == null) {
                        int cert_fmt = RevocationRequest.PEM_BLOB;

                        rev_req = new RevocationRequest(cert_fmt, base64_encoded, "", "*");
                    }

                    int err_info = RevocationChecker.checkHost(host_name, rev_req, local_err);

                    if (err_info != 0) {
                        err = local_err[0];

                        delegateEx = new CertificateException(err);
                    }

                }

                // This runs after every check, so the appended certificates affect only what the
                // prompt callbacks receive and what peerCertificateInfo stores.
                if (client instanceof ConfigurableClient) {
                    ConfigurableClient configurableClient = (ConfigurableClient) client;
                    if (configurableClient.shouldAppendChain()) {
                        // add the chain to the certificate
                        for (int i = 1; i < x509Certificates.length; i++) {
                            base64_encoded += "\r\n" + encodeCertificate(x509Certificates[i]);
                        }
                    }
                }
            }

            // A one-element array lets the prompt callback overwrite the decision; it starts true
            // exactly when no stage left a rejection.
            boolean[] accept = { delegateEx == null ? true : false };

            peerName = type;

            if (isServer) {
                byte[] base64_data = HeaderUtil.toBytes(base64_encoded);

                peerCertificateInfo = new RevocationRequest(base64_data);

                promptServerCertificate(base64_data, subject, issuer, err, accept);

            } else {
                byte[] base64_data = HeaderUtil.toBytes(base64_encoded);

                promptClientCertificate(base64_data, subject, issuer, err, accept);

            }


            // A callback that accepts overrides any rejection; one that refuses a chain that
            // passed every check gets the generic exception, because delegateEx is null.
            if (!accept[0])
                throw delegateEx != null ? delegateEx : new CertificateException("Server not trusted by the user");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String type) throws CertificateException {
            checkTrusted(x509Certificates, type, true);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String type) throws CertificateException {
            checkTrusted(x509Certificates, type, false);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    @Override
    protected void clearContext() {
        sslContext = null;
    }

    @Override
    protected Object getContext() {
        return sslContext;
    }

    @Override
    protected void setContext(Object ctx) {
        // The cast accepts only an SSLContext or null.
        sslContext = (SSLContext) ctx;
    }

    /**
     * A previous SSLSession is reused only when it is still valid and, in client mode, its peer
     * host equals the socket's remote host name or address; otherwise ssl is nulled, which forces
     * a fresh context. The new SSLSocket is layered over socket, and autoClose decides whether
     * closing it also closes socket. Exceptions go to notifyError, and finishSocket runs
     * afterwards in either case.
     */
    @Override
    protected void createSslSocket(Socket socket, String host, boolean serverMode, Object ssl, boolean autoClose) throws JoseException {

        try {
            if (ssl != null && ssl instanceof SSLSession) {
                SSLSession session = (SSLSession) ssl;
                if (!session.isValid()) {
                    ssl = null;
                    log("Skip reusing the previous SSLSession, the previous session is invalid");
                } else if (!serverMode) {

                    SocketAddress socktAddr = socket.getRemoteSocketAddress();
                    if (socktAddr instanceof InetSocketAddress) {
                        InetSocketAddress inetAddress = (InetSocketAddress) socktAddr;
                        // getHostName may do a reverse lookup; an empty result falls back to the
                        // literal address.
                        String newHost = inetAddress.getHostName();
                        if (newHost == null || newHost.length() == 0)
                            newHost = inetAddress.getAddress().getHostAddress();
                        if (newHost == null)
                            newHost = "";

                        if (!newHost.equals(session.getPeerHost())) {
                            ssl = null;
                            log("Skip reusing the previous SSLSession, the previous session is for \"" + session.getPeerHost()
                                    + "\", the current session is for \"" + newHost + "\"");
                        }
                    }
                }
            }

            if (ssl == null || sslContext == null) {

                // An empty or "*" provider selects the default JSSE provider, except that FIPS
                // mode requires the provider named BCJSSE and reports a JoseException when it is
                // absent.
                if (this.sslProvider.length() == 0 || this.sslProvider.equals("*")) {
                    if(fipsEnabled){
                        try {
                            sslContext = SSLContext.getInstance(protocol, "BCJSSE");
                        } catch (NoSuchProviderException e) {
                            throw new JoseException("The required FIPS SSL provider 'BCJSSE' could not be found.");
                        }
                    }
                    else
                        sslContext = SSLContext.getInstance(protocol);
                } else
                    sslContext = SSLContext.getInstance(this.protocol, this.sslProvider);

                // Key and trust managers are built once and reused by every later context.
                if (this.keyManagers == null) {
                    initKeyManagers();
                }

                if (this.trustManagers == null) {
                    initTrustManagers();
                }

                // In FIPS mode the random source is the DEFAULT algorithm from BCFIPS; null lets
                // the context choose its own.
                sslContext.init(keyManagers, trustManagers, this.fipsEnabled? SecureRandom.getInstance("DEFAULT","BCFIPS"): null);
            }

            // The host given to createSocket falls back to the peer's IP text when none is
            // supplied.
            if (host == null || host.trim().length() == 0)
                host = socket.getInetAddress().getHostAddress();

            int port = socket.getPort();

            log("Creating SSL socket.");

            SSLSocketFactory sockFactory = sslContext.getSocketFactory();

            sslSocket = (SSLSocket) sockFactory.createSocket(socket, host, port, autoClose);

            // Copies the reused session into the private sessionHostPortCache of its session
            // context through reflection, after raising the cache size to 100; any reflection
            // failure is only logged and setup continues.
            if (ssl != null && ssl instanceof SSLSession) {
                cache: try{
                        SSLSession session = (SSLSession) ssl;
                        SSLSessionContext sessionContext = session.getSessionContext();
                        sessionContext.setSessionCacheSize(100);

                        Field sessionHostPortCacheField = sessionContext.getClass().getDeclaredField("sessionHostPortCache");
                        sessionHostPortCacheField.setAccessible(true);
                        Object sessionCache = sessionHostPortCacheField.get(sessionContext);

                        // When getTlsVersions() returns 12288, the session to store is instead
                        // looked up in that cache by the old session's peer host and port; a miss
                        // leaves the labeled block, so nothing is stored.
                        if (this.getTlsVersions() == 12288) {
                                String peerHost = session.getPeerHost();
                                int peerPort = session.getPeerPort();
                                Method getMethod = sessionCache.getClass().getDeclaredMethod("get", Object.class);
                                getMethod.setAccessible(true);
                                String endPoint = String.format("%s:%s", peerHost, String.valueOf(peerPort));
                                session = (SSLSession) getMethod.invoke(sessionCache, endPoint);
                                if (session == null) {
                                        log("Failed to load session cache, sessionHostPortCache does not contain key: " + endPoint);
                                        break cache;
                                }
                        }

                        Method method = sessionCache.getClass().getDeclaredMethod("put", Object.class, Object.class);
                        method.setAccessible(true);
                        // The session is stored under both "address:port" and the lowercased
                        // "hostname:port" of the current socket, so either form of key finds it.
                        String endPoint = String.format("%s:%s", socket.getInetAddress().getHostAddress(), String.valueOf(socket.getPort()));
                        String hostEndPoint = String.format("%s:%s", socket.getInetAddress().getHostName(), String.valueOf(socket.getPort()));
                        hostEndPoint = hostEndPoint.toLowerCase();
                        method.invoke(sessionCache, endPoint, session);
                        method.invoke(sessionCache, hostEndPoint, session);
                }
                catch (NoSuchFieldException nsfe){
                        log("Failed to add session cache: No field sessionHostPortCache in SSLSessionContext");
                }
                catch (Exception e){
                        log("Failed to add session cache: " + e.getMessage());
                }

            }
        } catch (Exception ex) {
            notifyError(new JoseException(ex));
        }

        finishSocket();

    }

    /**
     * A name is enabled when its bit in protocolFlags is set in tlsVersions and the socket lists
     * the name at the same index of protocolNames as supported. With two requested versions of
     * which the JRE supports one, only that one is enabled and the other is logged. If none
     * remain, an error is reported, the socket keeps its earlier protocols and ALPN is skipped.
     */
    @Override
    protected void enableProtocols(boolean serverMode) {

        super.enableProtocols(serverMode);

        String[] supportedProtocols = sslSocket.getSupportedProtocols();

        Vector<String> protocols = new Vector<>();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < protocolFlags.length; i++) {
            if ((tlsVersions & protocolFlags[i]) != 0) {

                // Comparing lengths before and after the inner loop shows whether any supported
                // name was appended.
                int count0 = sb.length();

                for (int j = 0; j < supportedProtocols.length; j++) {
                    if (protocolNames[i].equals(supportedProtocols[j])) {
                        protocols.addElement(protocolNames[i]);
                        sb.append(sb.length() > 0 ? "; " + protocolNames[i] : protocolNames[i]);
                        break;
                    }
                }

                if (count0 == sb.length()) {
                    log(protocolNames[i] + " is not supported in the current JRE.");
                }
            }
        }

        if (sb.length() == 0) {
            Exception ex = new Exception("The specified TLS versions are not supported in this runtime environment.");
            notifyError(ex);
            log(ex.getMessage());
            return;
        }

        log("Enabling requested protocols [" + sb.toString() + "]");
        String[] sslProtocols = protocols.toArray(new String[protocols.size()]);

        sslSocket.setEnabledProtocols(sslProtocols);

        // Reflection turns a runtime without SSLParameters.setApplicationProtocols into a
        // NoSuchMethodException, reported as error 702. The comma-separated list is split before
        // the call, and the parameters must be set back because getSSLParameters returns a copy.
        if (this.alpnProtocols.length() > 0) {
            try {

                SSLParameters parameters = sslSocket.getSSLParameters();
                Class<?> sslParams = Class.forName("javax.net.ssl.SSLParameters");
                Method method = sslParams.getDeclaredMethod("setApplicationProtocols", new Class<?>[] { String[].class });

                method.invoke(parameters, new Object[] { StringUtils.split(this.alpnProtocols, ",", true, false) });

                sslSocket.setSSLParameters(parameters);

            } catch (NoSuchMethodException e) {
                log("Error on set ALPN extension: " + e.getMessage());
                notifyError(new JoseException(702,
                        "javax.net.ssl.SSLParameters.setApplicationProtocols is not supported in the current Java version"));
            } catch (Exception e) {
                log("Error on set ALPN extension: " + e.getMessage());
                notifyError(e);
            }
        }

    }

    /**
     * Offers the single configured clientCert for both client and server alias selection.
     */
    class ClientKeyManager implements X509KeyManager {

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            synchronized (lock) {
                boolean matched = false;

                if (clientCert != null) {
                    String keyAlgorithm = clientCert.getKeyAlgorithm();

                    for (int i = 0; i < keyType.length; i++) {
                        if (keyAlgorithm.endsWith(keyType[i])) {
                            matched = true;
                            break;
                        }
                    }
                }

                return matched ? clientCert.getAlias() : null;
            }
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            synchronized (lock) {
                boolean match = clientCert != null && clientCert.getKeyAlgorithm().endsWith(keyType);
                return match ? clientCert.getAlias() : null;
            }
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        /**
         * Returns an empty array when there is no certificate or chain, and null after passing any
         * failure, such as a non-X.509 element, to notifyError.
         */
        @Override
        public X509Certificate[] getCertificateChain(String alias) {

            X509Certificate[] result = null;

            try {
                Certificate[] chain = (clientCert != null ? clientCert.getCertificateChain() : null);

                int length = chain == null ? 0 : chain.length;

                result = new X509Certificate[length];

                for (int i = 0; i < result.length; i++) {
                    result[i] = (X509Certificate) chain[i];
                }

            } catch (Exception e) {
                notifyError(new JoseException(e));
                result = null;
            }

            return result;
        }

        /**
         * A failure while reading the key goes to notifyError and yields null instead of
         * propagating.
         */
        @Override
        public PrivateKey getPrivateKey(String alias) {

            PrivateKey key = null;

            try {

                key = clientCert != null ? clientCert.getPrivateKey() : null;

            } catch (Exception ex) {
                notifyError(new JoseException(ex));
                key = null;
            }

            return key;
        }
    }

    /**
     * In FIPS mode the BCJSSE "Default" context is checked, otherwise the platform default. It
     * returns true when "TLSv1.3" appears among the supported protocols, compared
     * case-insensitively; any exception, including a missing provider, gives false.
     */
    public static boolean supportsTls13() {
        try {
            SSLContext sslContext;
            if(FipsConfig.fipsEnabled){
                sslContext = SSLContext.getInstance("Default", "BCJSSE");
            } else {
                sslContext = SSLContext.getDefault();
            }

            String[] protocols = sslContext.getSupportedSSLParameters().getProtocols();

            for (int i = 0; i < protocols.length; i++) {
                if (StringUtils.equalsIgnoreCase(protocols[i], "TLSv1.3")) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
