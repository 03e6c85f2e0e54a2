package AltaVia;

/**
 * Builds a JSON object from values set by path, such as "/json/iss"; a value set twice keeps the last.
 */
class JsonBuilder extends JsonWriter {

  public JsonBuilder() {
    super(null, null);
    beginObject();
  }

  /** Whether the text is indented, one member a line. */
  public void setPretty(boolean pretty) {
    this.pretty = pretty;
  }

  /** Sets the member at path, of the given JsonValueType, in the object that the path names. */
  public void add(String path, String value, int type) {
    int cut = path.lastIndexOf('/');
    moveTo(path.substring(0, cut));
    writeField(path.substring(cut + 1), value, type);
  }

  @Override
  public String toString() {
    return getText();
  }
}
