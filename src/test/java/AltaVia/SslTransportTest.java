/*
 * Runs client TLS connections through SslTransport against two loopback TLS servers whose
 * self-signed EC certificates keytool creates in a temporary directory. startServers must run
 * before any test, because it fills the static server sockets and the Base64 certificate strings
 * that tests compare with the prompt text or pass back as accepted certificates. Each connect call
 * builds a ResultSink proxy whose writeBlob handler records what it was given and ORs the accept
 * flag into the caller's boolean. It then hands a plain loopback socket to startSsl. After each
 * completed handshake a server writes one '!' byte, which tests read to prove that data flows.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client TLS sockets to a loopback server with a self-signed certificate made by keytool. */
class SslTransportTest {
    static SSLServerSocket server, ipServer;
    static String certificate, ipCertificate;

    @BeforeAll
    static void startServers(@TempDir Path dir) throws Exception {
        // A one-element out parameter, since serve already returns the socket; both calls reuse
        // it, so each value must be copied out before the next call overwrites it.
        String[] cert = new String[1];
        server = serve(dir.resolve("server.p12").toString(), cert);
        certificate = cert[0];
        ipServer = serve(dir.resolve("ip.p12").toString(), cert, "-ext", "SAN=ip:127.0.0.1");
        ipCertificate = cert[0];
    }

    /** Starts a server with a new key pair (keytool with the extra arguments); its certificate goes to cert[0]. */
    static SSLServerSocket serve(String store, String[] cert, String... ext) throws Exception {
        // keytool is taken from the running JDK's java.home, so the test does not depend on PATH;
        // the ext arguments are appended after these.
        List<String> args = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
                "-keystore", store, "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret"));
        args.addAll(List.of(ext));
        Process keytool = new ProcessBuilder(args).inheritIO().start();
        // A nonzero exit fails here, before an attempt to load a store that may not exist.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        // The DER encoding in Base64 is the same form that tests match at the end of the prompt
        // text and put into SSLAcceptServerCert.
        cert[0] = Base64.getEncoder().encodeToString(ks.getCertificate("server").getEncoded());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers are enough here: the server only presents its key and never asks the
        // client for a certificate.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, with a backlog of 5 and a loopback-only bind;
        // connect reads the chosen port back from getLocalPort.
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5,
                InetAddress.getLoopbackAddress());
        SSLParameters params = server.getSSLParameters();
        // The server offers only h2, so ALPN against the client list "h2,http/1.1" settles on h2.
        params.setApplicationProtocols(new String[] { "h2" });
        server.setSSLParameters(params);
        // Serves one connection at a time and closes it after the byte. A failed handshake is
        // swallowed so the loop keeps accepting; after close(), accept throws and isClosed ends
        // the loop.
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                    s.getOutputStream().write('!');
                } catch (Exception e) {
                    // a refused handshake
                }
            }
        });
        // Daemon so that a thread blocked in accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @AfterAll
    static void stopServers() throws Exception {
        // Closing the sockets makes the blocked accept calls throw, which stops both loops.
        server.close();
        ipServer.close();
    }

    /** Connects with the settings; the prompt answers accept and records what it was given. */
    static SSLSocket connect(Map<String, String> settings, boolean accept, String[] prompt) throws Exception {
        return connect(settings, accept, prompt, server, "localhost");
    }

    static SSLSocket connect(Map<String, String> settings, boolean accept, String[] prompt, SSLServerSocket server,
            String host) throws Exception {
        // Writes into the caller's map, so each test's settings also carry this ALPN list.
        settings.put("ALPNProtocols", "h2,http/1.1");
        ResultSink owner = (ResultSink) Proxy.newProxyInstance(ResultSink.class.getClassLoader(),
                new Class<?>[] { ResultSink.class }, (proxy, method, args) -> {
                    if (method.getName().equals("writeBlob")) {
                        // Recorded as "message|flag|certificate": argument 3, the incoming boolean
                        // before the accept flag is ORed in, and the bytes of argument 0 as text.
                        prompt[0] = args[3] + "|" + ((boolean[]) args[4])[0] + "|" + new String((byte[]) args[0]);
                        ((boolean[]) args[4])[0] |= accept;
                    }
                    return null;
                });
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        return new SslTransport(new ConnectionSettings(settings), owner).startSsl(socket, host, false, null);
    }

    @Test
    void refusesAnUntrustedCertificate() {
        String[] prompt = new String[1];
        // With the prompt declining, startSsl throws; the record shows the system-trust message, a
        // false flag, and this server's certificate.
        assertThrows(JoseException.class, () -> connect(new HashMap<>(), false, prompt));
        assertTrue(prompt[0].startsWith("Certificate is not trusted by the system because"), prompt[0]);
        assertTrue(prompt[0].endsWith("|false|" + certificate));
    }

    @Test
    void connectsWhenThePromptAccepts() throws Exception {
        String[] prompt = new String[1];
        try (SSLSocket s = connect(new HashMap<>(), true, prompt)) {
            assertEquals("h2", s.getApplicationProtocol());
            // With default settings the session negotiates TLSv1.3.
            assertEquals("TLSv1.3", s.getSession().getProtocol());
            assertTrue(SslTransport.supportsTls13());
            assertEquals('!', s.getInputStream().read());
        }
    }

    @Test
    void connectsToTheTrustedCertificateWithTheEnabledProtocols() throws Exception {
        Map<String, String> settings = new HashMap<>();
        // With the certificate pre-accepted, the prompt still runs, but it is already told true,
        // and the handshake succeeds while accept stays false.
        settings.put("SSLAcceptServerCert", certificate);
        settings.put("SSLEnabledProtocols", "3072");
        String[] prompt = new String[1];
        try (SSLSocket s = connect(settings, false, prompt)) {
            assertTrue(prompt[0].startsWith("Certificate is trusted by the user|true|"), prompt[0]);
            assertEquals("TLSv1.2", s.getSession().getProtocol());
            assertEquals('!', s.getInputStream().read());
        }
    }

    @Test
    void checksTheSocketsAddressWhenNoHostIsGiven() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("SSLAcceptServerCert", ipCertificate);
        String[] prompt = new String[1];
        // A null host makes the transport check the certificate against the socket's address, and
        // ipServer's IP SAN matches 127.0.0.1.
        try (SSLSocket s = connect(settings, false, prompt, ipServer, null)) {
            assertEquals('!', s.getInputStream().read());
        }
        settings.put("SSLAcceptServerCert", certificate);
        // The other server's certificate names only localhost, so the address check fails with the
        // "not issued to" message.
        assertThrows(JoseException.class, () -> connect(settings, false, prompt, server, null));
        assertTrue(prompt[0].startsWith("The certificate is not issued to \"127.0.0.1\".|false|"), prompt[0]);
    }
}
