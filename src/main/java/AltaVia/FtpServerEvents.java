package AltaVia;

/**
 * The events of FtpServer, raised on its owner. Each does nothing unless the owner overrides it.
 */
public interface FtpServerEvents {
  default void onError(String connectionId, int errorCode, String description) {}
  default void onLog(String connectionId, int logLevel, String message, String logType) {}
  default void onWarning(String connectionId, int errorCode, String description) {}
  default void onListing(String line, String owner, String permissions, String[] details) {}
  default void onEvent(String eventName, String eventData1, String eventData2, boolean cancel, int[] flags, String[] flagValues) {}
  default void onStatus(String reqContent, String statusCode, boolean cancel, int[] flags, String[] flagValues) {}
  default void onDetail(String eventName, String statusCode, String message, boolean cancel, String[] params, String[] paramValues, int[] flags, String[] flagValues) {}
  default void onChange(String directory, String resource, boolean cancel, int[] flags, String[] flagValues) {}
  default void onRemove(String oldValue, String newValue, boolean cancel, int[] flags, String[] flagValues) {}
  default void onSize(String targetName, String targetProperties, long filesize, boolean cancel, String[] params, int[] flags, String[] flagValues) {}
  default void onAccess(String accessTime, String remoteFile, boolean cancel, String[] params, int[] flags, String[] flagValues) {}
  default void onOwner(String owner, String permissions, boolean cancel, String[] params, int[] flags, String[] flagValues) {}
  default void onGroup(String group, String permissions, String remoteFile, boolean cancel, int[] flags, String[] flagValues) {}
  default void onFlags(String remoteFile, String flags, long size, boolean cancel, boolean preTokenFlags, boolean extra, String[] flagValues, int[] intParams, String[] stringParams) {}

  /**
   * A user logs in: set accept[0] to let them in; rootDirectory[0] is the local folder they are served.
   */
  default void onRecord(String connectionId, String clientHost, int clientPort, String userName, String password, String[] rootDirectory, String[] homeDirectory, boolean[] accept) {}

  /** A client connected. */
  default void onStart(String connectionId) {}
  /** A client disconnected. */
  default void onStop(String connectionId) {}
  /** A client asks to connect from the given address and port: clear accept[0] to refuse it. */
  default void onCode(String address, int port, boolean[] accept) {}
  default void onCount(String connectionId, String name, int count) {}
  default void onData(String connectionId, String name, int code, long position, byte[] data) {}
  default void onRange(String connectionId, String name, int start, int end, String value) {}
}
