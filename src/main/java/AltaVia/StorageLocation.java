package AltaVia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Where an object lies in cloud storage, named "s3://container/object/name". */
final class StorageLocation {
  static final String PATTERN = "(?i)s3://([^/]+)/(.+)";
  private final String container;
  private final String objectName;

  private StorageLocation(String container, String objectName) {
    this.container = container;
    this.objectName = objectName;
  }

  static StorageLocation parse(String location) {
    Matcher m = Pattern.compile(PATTERN).matcher(location.trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("Not a storage location (s3://container/object): " + location);
    }
    return new StorageLocation(m.group(1), m.group(2));
  }

  static boolean matches(String text, String pattern) {
    // The pattern is compiled on each call and must match the whole trimmed text.
    return Pattern.compile(pattern).matcher(text.trim()).matches();
  }

  String getContainer() {
    return container;
  }

  String getObjectName() {
    return objectName;
  }
}
