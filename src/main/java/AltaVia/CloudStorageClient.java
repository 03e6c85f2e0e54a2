package AltaVia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Client of an S3 bucket (the container), over the AWS SDK: finds the bucket's region (its version) and downloads an
 * object. Credentials are the access key, secret key and session token set here, or, with UseEC2RoleCreds, the EC2
 * instance role's from the instance metadata service. The S3 endpoint is AWS's (https unless setEnabled(false)), or
 * the one the environment names in AWS_ENDPOINT_URL_S3 or AWS_ENDPOINT_URL; the metadata service is reached at
 * AWS_EC2_METADATA_SERVICE_ENDPOINT, by default where the SDK finds it. The SDK asks the metadata service for an
 * IMDSv2 token first and falls back to IMDSv1 itself. Requests go through the proxy or firewall set here.
 */
class CloudStorageClient {
  private final ClientEventListener listener;
  private boolean useTls = true, useManagedSecurityApi, useEc2RoleCreds, detectThreadInterrupt, proxyAutoDetect;
  private int authMode, imdsVersion = 2, firewallPort, proxyPort, timeout;
  /**
   * sessionToken is never null, because config stores "" for a null value. open() uses key-only
   * credentials while it is empty.
   */
  private String serviceProvider = "AMAZON_S3", accessKey, secretKey, sessionToken = "", container, version, objectName;
  private String firewallHost, firewallType, firewallUser, firewallPassword;
  private String proxyAuthScheme = "BASIC", proxySslType = "AUTOMATIC", proxyServer, proxyUser, proxyPassword;

  CloudStorageClient(ClientEventListener listener) {
    this.listener = listener;
  }

  /** Whether AWS's endpoint is reached over TLS (https). */
  void setEnabled(boolean useTls) { this.useTls = useTls; }
  /** The TLS provider: 1 is the platform's (the JDK's is the only one here, as with UseManagedSecurityAPI). */
  void setAuthMode(int authMode) { this.authMode = authMode; }
  void setServiceProvider(String serviceProvider) { this.serviceProvider = serviceProvider; }
  void setAccessKey(String accessKey) { this.accessKey = accessKey; }
  void setSecretKey(String secretKey) { this.secretKey = secretKey; }
  void setFirewallHost(String host) { this.firewallHost = host; }
  /** SOCKS4, SOCKS5 or TUNNEL (an HTTP proxy). */
  void setFirewallType(String type) { this.firewallType = type; }
  void setFirewallUser(String user) { this.firewallUser = user; }
  void setFirewallPassword(String password) { this.firewallPassword = password; }
  void setFirewallPort(int port) { this.firewallPort = port; }
  void setProxyAutoDetect(boolean autoDetect) { this.proxyAutoDetect = autoDetect; }
  /** BASIC is the scheme sent to the proxy. */
  void setProxyAuthScheme(String scheme) { this.proxyAuthScheme = scheme; }
  /** AUTOMATIC: https requests tunnel through the proxy, plain ones are handed to it. */
  void setProxySSLType(String type) { this.proxySslType = type; }
  void setProxyServer(String server) { this.proxyServer = server; }
  void setProxyUser(String user) { this.proxyUser = user; }
  void setProxyPassword(String password) { this.proxyPassword = password; }
  void setProxyPort(int port) { this.proxyPort = port; }
  /** Connect and read timeout in milliseconds; 0 waits without end. */
  void setTimeout(int timeout) { this.timeout = timeout; }
  void setContainer(String container) { this.container = container; }
  /** The region the container lies in. */
  void setVersion(String version) { this.version = version; }
  void setObjectName(String objectName) { this.objectName = objectName; }

  /** Reads ("Name") or sets ("Name=Value") a setting; an unknown name reads as "". */
  String config(String setting) {
    PropertyRequest p = new PropertyRequest(setting);
    String v = p.getString();
    // A query returns the current value. A set stores the value and falls through to return "".
    if (p.is("UseManagedSecurityAPI")) {
      if (p.isQuery()) return "" + useManagedSecurityApi; useManagedSecurityApi = p.getBoolean();
    } else if (p.is("IMDSVersion")) {
      if (p.isQuery()) return "" + imdsVersion; imdsVersion = p.getInt();
    } else if (p.is("DetectThreadInterrupt")) {
      if (p.isQuery()) return "" + detectThreadInterrupt; detectThreadInterrupt = p.getBoolean();
    } else if (p.is("UseEC2RoleCreds")) {
      if (p.isQuery()) return "" + useEc2RoleCreds; useEc2RoleCreds = p.getBoolean();
    } else if (p.is("SessionToken")) {
      if (p.isQuery()) return sessionToken; sessionToken = v == null ? "" : v;
    }
    return "";
  }

  /** The region of the container (us-east-1 where S3 names none). */
  String requestVersion() {
    // The lookup itself goes to us-east-1. S3 reports an empty location for buckets in us-east-1,
    // so empty maps back to that region.
    try (S3Client s3 = open("us-east-1")) {
      String region = s3.getBucketLocation(b -> b.bucket(container)).locationConstraintAsString();
      return StringUtils.isNullOrEmpty(region) ? "us-east-1" : region;
    }
  }

  /** The bytes of the object, read in the container's region. */
  byte[] download() throws IOException {
    listener.onError(2, "Downloading s3://" + container + "/" + objectName + " from " + serviceProvider + ".", "Info");
    // The client is built for version, so the region must be set (by requestVersion or setVersion)
    // before downloading.
    try (S3Client s3 = open(version); ResponseInputStream<GetObjectResponse> in = s3.getObject(b -> b.bucket(container).key(objectName))) {
      // Set to -1 when S3 sends no length; progress then stays at 0 percent.
      long total = in.response().contentLength() == null ? -1 : in.response().contentLength();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[65536];
      // The loop ends at end of stream (-1) and also on a read of 0 bytes.
      for (int n; (n = in.read(buffer)) > 0; ) {
        // Checked only between reads and only when DetectThreadInterrupt is set.
        // Thread.interrupted clears the flag as it reads it.
        if (detectThreadInterrupt && Thread.interrupted()) {
          throw new InterruptedIOException("The download was interrupted.");
        }
        out.write(buffer, 0, n);
        // The percentage is computed in long so large sizes cannot overflow int; 32768 of 65536
        // bytes gives 50.
        listener.onProgress(1, out.size(), total, total > 0 ? (int) (out.size() * 100L / total) : 0);
      }
      return out.toByteArray();
    } catch (S3Exception ex) {
      // The listener gets S3's status code and message, then the same exception goes on to the
      // caller.
      listener.onMessage(ex.statusCode(), ex.getMessage());
      throw ex;
    }
  }

  private S3Client open(String region) {
    String endpoint = Environment.getVariable("AWS_ENDPOINT_URL_S3", Environment.getVariable("AWS_ENDPOINT_URL", null, null), null);
    // An empty session token gives plain key credentials; any other value gives session
    // credentials.
    AwsCredentialsProvider credentials = useEc2RoleCreds
        ? InstanceProfileCredentialsProvider.builder().endpoint(Environment.getVariable("AWS_EC2_METADATA_SERVICE_ENDPOINT", null, null)).build()
        : StaticCredentialsProvider.create(sessionToken.isEmpty() ? AwsBasicCredentials.create(accessKey, secretKey)
            : AwsSessionCredentials.create(accessKey, secretKey, sessionToken));
    // The SDK opens every connection through connect, so the proxy and timeout settings apply to
    // each request.
    return S3Client.builder().region(Region.of(region)).credentialsProvider(credentials).httpClient(UrlConnectionHttpClient.create(this::connect))
        .endpointOverride(URI.create(endpoint != null ? endpoint : (useTls ? "https" : "http") + "://s3." + region + ".amazonaws.com"))
        .forcePathStyle(endpoint != null).build();
  }

  private HttpURLConnection connect(URI uri) {
    try {
      Proxy proxy = Proxy.NO_PROXY;
      String user = null, password = null;
      // A proxy server wins over a firewall, and a firewall wins over auto-detect. With none of
      // them the connection is direct.
      if (!StringUtils.isNullOrEmpty(proxyServer)) {
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
        user = proxyUser;
        password = proxyPassword;
      } else if (!StringUtils.isNullOrEmpty(firewallHost)) {
        // Any type starting with SOCKS (SOCKS4, SOCKS5) is a SOCKS proxy. TUNNEL and every other
        // value go as an HTTP proxy.
        boolean socks = firewallType != null && firewallType.toUpperCase().startsWith("SOCKS");
        proxy = new Proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP, new InetSocketAddress(firewallHost, firewallPort));
        // Proxy-Authorization is an HTTP header, so no user is sent to a SOCKS proxy.
        user = socks ? null : firewallUser;
        password = firewallPassword;
      } else if (proxyAutoDetect) {
        // Takes the first proxy the system selector offers, which may be a direct connection.
        proxy = ProxySelector.getDefault().select(uri).get(0);
      }
      HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection(proxy);
      // The header is sent only when a user is set. It holds base64 of user:password in UTF-8, so
      // u and p give "Basic dTpw".
      if (!StringUtils.isNullOrEmpty(user)) {
        c.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
      }
      // A timeout of 0 leaves both waits without limit, as HttpURLConnection treats 0.
      c.setConnectTimeout(timeout);
      c.setReadTimeout(timeout);
      return c;
    } catch (IOException ex) {
      // Rethrown unchecked because connect declares no IOException.
      throw new java.io.UncheckedIOException(ex);
    }
  }
}
