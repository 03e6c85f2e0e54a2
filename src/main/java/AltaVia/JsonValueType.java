package AltaVia;

/**
 * The JSON value types of JsonWriter's fields. OTHER is JSON text written as it is: an object, an
 * array or null.
 */
final class JsonValueType {
  public static final int OTHER = 0;
  public static final int STRING = 2;
  public static final int NUMBER = 3;
  public static final int BOOLEAN = 4;

  private JsonValueType() {
  }
}
