package AltaVia;

import java.net.Socket;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Small socket and table helpers.
 */
public class NetUtil {

  /**
   * Iterates over the keys of a table.
   */
  public static Iterator keys(Hashtable table) {
    return Collections.list(table.keys()).iterator();
  }

  /**
   * The local address a socket is bound to.
   */
  public static String localAddress(Socket sock) {
    return sock.getLocalAddress().getHostAddress();
  }

  /**
   * The local port a socket is bound to.
   */
  public static int localPort(Socket sock) {
    return sock.getLocalPort();
  }
}
