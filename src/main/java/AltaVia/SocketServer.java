package AltaVia;

/**
 * The listening-socket settings of a server.
 */
public class SocketServer {

  /**
   * The most connection requests that may wait to be accepted.
   */
  protected int connectionBacklog = 5;

  public int getConnectionBacklog() {
    return connectionBacklog;
  }

  public void setConnectionBacklog(int val) {
    this.connectionBacklog = val;
  }
}
