package AltaVia;

import java.sql.SQLException;

/**
 * Helpers for the driver's JDBC objects.
 */
final class ConnectionUtils {

  private ConnectionUtils() {
  }

  /** The SQLException a JDBC method of the driver throws with the given message. */
  static SQLException createException(String message) {
    return new SQLException(message);
  }
}
