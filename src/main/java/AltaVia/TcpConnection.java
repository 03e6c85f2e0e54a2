package AltaVia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A client connection of a TcpServer: reads the client's lines on its own thread.
 */
public abstract class TcpConnection implements Runnable {

  protected final TcpServer server;
  protected final Socket socket;
  String connectionId;
  protected volatile long lastActivity = System.currentTimeMillis();
  protected String encoding = "UTF-8";
  private final AtomicBoolean closed = new AtomicBoolean();

  protected TcpConnection(TcpServer server, Socket socket) {
    this.server = server;
    this.socket = socket;
  }

  public String getConnectionId() {
    return connectionId;
  }

  /**
   * When the client last sent something, in milliseconds.
   */
  public long getLastActivity() {
    return lastActivity;
  }

  public void setEncoding(String val) {
    this.encoding = val;
  }

  /**
   * Handles one line that the client sent.
   */
  protected abstract void onLine(String line) throws IOException;

  /**
   * Sends text to the client as it is.
   */
  protected synchronized void send(String text) throws IOException {
    socket.getOutputStream().write(text.getBytes(encoding));
  }

  @Override
  public void run() {
    try {
      server.onConnected(connectionId, 0, "");
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), encoding));
      for (String line; (line = in.readLine()) != null; ) {
        lastActivity = System.currentTimeMillis();
        onLine(line);
      }
    }
    catch (Exception e) {
      if (!closed.get()) {
        server.onError(connectionId, 1, String.valueOf(e.getMessage()));
      }
    }
    disconnect();
  }

  /**
   * Closes the connection and removes it from its server.
   */
  public void disconnect() {
    if (closed.compareAndSet(false, true)) {
      try {
        socket.close();
      }
      catch (IOException e) {
        // already closed
      }
      server.connectionClosed(this);
    }
  }
}
