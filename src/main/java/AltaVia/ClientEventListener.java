package AltaVia;

/**
 * The events of the cloud storage client. Of them, the client fires onError (a log line: level, message, kind) and
 * onProgress (a transfer's progress); the others have no source here.
 */
interface ClientEventListener {
  void onFlag(int control);

  /** An error: its code and description. */
  void onMessage(int code, String description);

  void onStatusArray(int code, int count, boolean[] status);

  void onPair(String key, String value);

  /** A log line: its level, its text and its kind. */
  void onError(int level, String message, String kind);

  void onEvent(int type, String name, String description, long timeStamp, String user, String hostUser, String flag);

  /** Progress of a transfer: direction (1 = download), bytes done, bytes in all (-1 when unknown), percent done. */
  void onProgress(int direction, long bytesTransferred, long totalBytes, int percentDone);

  void onData(byte[] data, String name, String value, String extra, boolean[] flag);

  void onWarning(String message);

  void onCode(int type);

  void onBlock(int code, long position, int length, byte[] data);
}
