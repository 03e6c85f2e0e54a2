package AltaVia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A TCP server: listens on a local address and port, accepts clients, runs each connection on its own thread,
 * and checks the connections for idleness once a second.
 */
public abstract class TcpServer extends SocketServer {

  /**
   * The mode of the server, set by the subclass.
   */
  protected int serverMode;

  /**
   * The open connections, by connection id.
   */
  protected Hashtable connections = new Hashtable();

  /**
   * The TLS context of the connections; none here.
   */
  protected Object securityContext;

  /**
   * The configuration object the owner handed in, passed on to each connection.
   */
  protected Object config;

  private String localHost = "127.0.0.1";
  private int serverPort;
  private int connectionTimeout = 60;
  private String encoding = "UTF-8";
  private int logLevel = 1;
  private int lastId;
  private ServerSocket serverSocket;
  private Thread acceptor;
  private Timer timer;

  public TcpServer(Object owner, Object config) {
    this.config = config;
  }

  /**
   * The port the server listens on; after start, the port it got when 0 was asked.
   */
  public int getServerPort() {
    return serverPort;
  }

  public void setServerPort(int val) {
    this.serverPort = val;
  }

  /**
   * The seconds a connection may be idle before it is closed; 0 disables the check.
   */
  public abstract int getDefaultIdleTimeout();

  public abstract void setDefaultIdleTimeout(int val);

  /**
   * The timeout in seconds of new connections.
   */
  public void setDefaultTimeout(int val) {
    this.connectionTimeout = val;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(int val) {
    this.connectionTimeout = val;
  }

  public String getEncoding() {
    return encoding;
  }

  public int getLogLevel() {
    return logLevel;
  }

  /**
   * The TLS settings of new connections; none here.
   */
  public Object getSslSettings() {
    return null;
  }

  public TcpConnection getConnection(String connectionId) {
    return (TcpConnection) connections.get(connectionId);
  }

  /**
   * The port after lastPort in a range such as "50000-50100", back at its start past its end; 0 (any port) if no range.
   */
  protected int getPortFromRange(String range, int lastPort) {
    if (range == null || range.trim().isEmpty()) {
      return 0;
    }
    String[] ends = range.split("-");
    int first = Integer.parseInt(ends[0].trim());
    int last = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : first;
    return lastPort < first || lastPort >= last ? first : lastPort + 1;
  }

  /**
   * Starts listening, accepting clients and checking for idle connections.
   */
  public synchronized void start() {
    if (serverSocket != null) {
      return;
    }
    try {
      serverSocket = new ServerSocket(serverPort, getConnectionBacklog(), InetAddress.getByName(localHost));
    }
    catch (IOException e) {
      throw new ComponentException(100, "Cannot listen on " + localHost + ":" + serverPort + ": " + e.getMessage());
    }
    serverPort = serverSocket.getLocalPort();
    ServerSocket listening = serverSocket;
    acceptor = new Thread(() -> acceptClients(listening), "TcpServer-" + serverPort);
    acceptor.setDaemon(true);
    acceptor.start();
    timer = new Timer(true);
    timer.schedule(new TimerTask() {
      public void run() {
        try {
          checkIdleConnections();
        }
        catch (RuntimeException e) {
          onError(null, 1, String.valueOf(e.getMessage()));
        }
      }
    }, 1000, 1000);
  }

  /**
   * Stops listening and closes every connection; the port is free when it returns (its accept thread has ended).
   */
  public synchronized void stop() {
    if (serverSocket == null) {
      return;
    }
    timer.cancel();
    try {
      serverSocket.close();
    }
    catch (IOException e) {
      // already closed
    }
    serverSocket = null;
    try {
      acceptor.join();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    for (Object connection : ((Hashtable) connections.clone()).values()) {
      ((TcpConnection) connection).disconnect();
    }
  }

  private void acceptClients(ServerSocket listening) {
    while (!listening.isClosed()) {
      Socket sock;
      try {
        sock = listening.accept();
      }
      catch (IOException e) {
        return;
      }
      String address = sock.getInetAddress().getHostAddress();
      boolean[] accept = new boolean[] { true };
      onConnectionRequest(address, sock.getPort(), accept);
      if (!accept[0]) {
        try {
          sock.close();
        }
        catch (IOException e) {
          // refused anyway
        }
        continue;
      }
      TcpConnection connection = createConnection(sock, address);
      connection.connectionId = String.valueOf(++lastId);
      connections.put(connection.connectionId, connection);
      Thread reader = new Thread(connection, "TcpConnection-" + connection.connectionId);
      reader.setDaemon(true);
      reader.start();
    }
  }

  /**
   * Called by a connection once it is closed.
   */
  void connectionClosed(TcpConnection connection) {
    try {
      onDisconnected(connection.connectionId, 0, "");
    }
    finally {
      connections.remove(connection.connectionId);
    }
  }

  /**
   * Called each second; a server overrides it to close the connections that have been idle too long.
   */
  public void checkIdleConnections() throws ComponentException {
  }

  /**
   * Sets a configuration setting from "Name=Value", or returns its value for "Name".
   */
  public String config(String setting) {
    return handleConfig(new PropertyRequest(setting));
  }

  /**
   * Reads or writes the settings of the server itself: LogLevel.
   */
  protected String handleConfig(PropertyRequest propertyNode) throws ComponentException {
    if (propertyNode.is("LogLevel")) {
      if (propertyNode.isQuery()) {
        return logLevel + "";
      }
      logLevel = propertyNode.getInt();
      return "";
    }
    throw new ComponentException(201, "Unknown configuration setting.");
  }

  protected abstract TcpConnection createConnection(Socket connectedSock, String address);

  /**
   * A client asks to connect from the address and port; clearing accept[0] refuses it.
   */
  protected void onConnectionRequest(String address, int port, boolean[] accept) {
  }

  protected void onConnected(String connectionId, int code, String description) {
  }

  protected void onDisconnected(String connectionId, int code, String description) {
  }

  protected void onError(String connectionId, int code, String description) {
  }
}
