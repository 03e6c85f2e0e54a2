package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON document held as a tree. It is written member by member (beginObject, writeField, endObject,
 * getText) or parsed from text (setInput, parse), and walked by paths: "/json" is the top-level value,
 * "[2]" the second element or member of the current one, ".." its parent, "/json/name" a member by name.
 * Value types are those of JsonValueType.
 */
class JsonWriter {
  private static class Node {
    String name;
    int type;
    String value;
    List<Node> kids;
    boolean array;
    Node parent;
  }

  /** Holds the top-level value, named "json". */
  private final Node doc = new Node();
  private Node current = doc;
  private String pendingName;
  private String input = "";
  private int pos;
  private int maxDepth = Integer.MAX_VALUE;
  private boolean strict;
  private boolean lenient;
  private boolean escapeForwardSlashes;
  private boolean loaded;
  private boolean writable;
  protected boolean pretty;

  /** The listener and the owning component, as components take them; the document uses neither. */
  public JsonWriter(Object listener, Object parent) {
    doc.kids = new ArrayList<Node>();
  }

  public JsonWriter() {
    this(null, null);
  }

  /** Whether a parsed document may be changed (a loaded one may not by default). */
  public void setWritable(boolean writable) { this.writable = writable; }

  /** Parses JSON text (see parse). */
  public void load(String text) {
    setInput(text);
    parse();
  }

  /** Sets the value and type of the current element, a scalar. */
  public void setValue(String value, int type) {
    checkWritable();
    current.value = value;
    current.type = type;
  }

  /** Ends the writing: the objects and arrays still open are closed. */
  public void finish() {
    current = doc;
  }

  /** Whether "/" in strings is written as "\/". */
  public void setEscapeForwardSlashes(boolean escape) { escapeForwardSlashes = escape; }

  /** Names the member that the next beginObject, beginArray or writeValue writes. */
  public void name(String name) { pendingName = name; }

  public void beginObject() { open(false); }

  public void beginArray() { open(true); }

  public void endObject() { current = current.parent; }

  public void endArray() { endObject(); }

  /** Writes a value: a member named by name(), or an array element. */
  public void writeValue(String value, int type) {
    add(pendingName, type, value);
    pendingName = null;
  }

  /** Writes a member of the current object; one of the same name is replaced. */
  public void writeField(String name, String value, int type) { add(name, type, value); }

  /** The document as JSON text. */
  public String getText() {
    StringBuilder sb = new StringBuilder();
    if (!doc.kids.isEmpty()) {
      write(doc.kids.get(0), sb, 0);
    }
    return sb.toString();
  }

  private void open(boolean array) {
    current = add(pendingName, JsonValueType.OTHER, null);
    current.kids = new ArrayList<Node>();
    current.array = array;
    pendingName = null;
  }

  private void checkWritable() {
    if (loaded && !writable) throw new JoseException("The parsed JSON document is read-only; setWritable(true) lets it be changed.");
  }

  private Node add(String name, int type, String value) {
    checkWritable();
    Node n = new Node();
    n.name = current == doc ? "json" : name;
    n.type = type;
    n.value = value;
    n.parent = current;
    if (!current.array) {
      current.kids.removeIf(k -> k.name.equals(n.name));
    }
    current.kids.add(n);
    return n;
  }

  private void write(Node n, StringBuilder sb, int depth) {
    if (n.kids == null) {
      if (n.type == JsonValueType.STRING) quote(n.value, sb); else sb.append(n.value);
      return;
    }
    sb.append(n.array ? '[' : '{');
    for (int i = 0; i < n.kids.size(); i++) {
      Node k = n.kids.get(i);
      sb.append(i > 0 ? "," : "");
      indent(sb, depth + 1);
      if (!n.array) {
        quote(k.name, sb);
        sb.append(pretty ? ": " : ":");
      }
      write(k, sb, depth + 1);
    }
    if (!n.kids.isEmpty()) indent(sb, depth);
    sb.append(n.array ? ']' : '}');
  }

  private void indent(StringBuilder sb, int depth) {
    if (pretty) {
      sb.append('\n');
      for (int i = 0; i < depth; i++) sb.append("  ");
    }
  }

  private void quote(String s, StringBuilder sb) {
    String escaped = JsonEscaper.escape(s);
    sb.append('"').append(escapeForwardSlashes ? escaped : escaped.replace("\\/", "/")).append('"');
  }

  // ---- reading ----

  public void setInput(String text) { input = text == null ? "" : text; }

  /** Whether text after the top-level value is an error. */
  public void setStrict(boolean strict) { this.strict = strict; }

  /** Whether raw control characters are accepted inside strings. */
  public void setLenient(boolean lenient) { this.lenient = lenient; }

  /** Objects and arrays nested deeper than this below the top-level value are kept whole, as JSON text. */
  public void setMaxDepth(int depth) { maxDepth = depth; }

  /** Parses the input and points at its top-level value. Malformed JSON throws JoseException. */
  public void parse() {
    pos = 0;
    doc.kids.clear();
    loaded = true;
    try {
      current = value("json", doc, 0);
      skipSpace();
    } catch (IndexOutOfBoundsException | NumberFormatException e) {
      throw error("Malformed JSON");
    }
    if (strict && pos < input.length()) throw error("Text after the JSON value");
  }

  /** Points at the element at path and returns true, or returns false and stays when there is none. */
  public boolean hasPath(String path) {
    Node n = path.startsWith("/") ? doc : current;
    for (String step : path.split("/")) {
      if (n == null || step.isEmpty()) continue;
      if (step.equals("..")) {
        n = n.parent;
      } else if (n.kids == null) {
        n = null;
      } else if (step.startsWith("[")) {
        int i = Integer.parseInt(step.substring(1, step.length() - 1)) - 1;
        n = i >= 0 && i < n.kids.size() ? n.kids.get(i) : null;
      } else {
        Node found = null;
        for (Node k : n.kids) if (step.equals(k.name)) found = k;
        n = found;
      }
    }
    if (n != null) current = n;
    return n != null;
  }

  /** Points at the element at path; there must be one. */
  public void moveTo(String path) {
    if (!hasPath(path)) throw new JoseException("No JSON element at " + path);
  }

  /** The absolute path of the current element, such as "/json/[2]/[1]". */
  public String getCurrentPath() {
    String path = "";
    for (Node n = current; n != doc; n = n.parent) {
      path = (n.parent == doc ? "/json" : "/[" + (n.parent.kids.indexOf(n) + 1) + "]") + path;
    }
    return path.isEmpty() ? "/" : path;
  }

  /** The member name of the current element (null for an array element). */
  public String getElementName() { return current.name; }

  /** The current element's value: a string unquoted, anything else as JSON text. */
  public String readString() {
    if (current.kids == null) return current.value;
    StringBuilder sb = new StringBuilder();
    write(current, sb, 0);
    return sb.toString();
  }

  public int readType() { return current.type; }

  /**
   * Parses JSON text into Java values: a LinkedHashMap for an object (members in order), a List for an array,
   * a String, Boolean or BigDecimal for a scalar, null for null. Malformed JSON throws JoseException.
   */
  public static Object read(String text) {
    JsonWriter doc = new JsonWriter(null, null);
    doc.setInput(text);
    doc.parse();
    return toValue(doc.current);
  }

  private static Object toValue(Node n) {
    if (n.kids == null) {
      if (n.type == JsonValueType.STRING) return n.value;
      if (n.type == JsonValueType.BOOLEAN) return Boolean.valueOf(n.value);
      if (n.type == JsonValueType.NUMBER) return new java.math.BigDecimal(n.value);
      return "null".equals(n.value) ? null : n.value;
    }
    if (n.array) {
      List<Object> list = new ArrayList<Object>();
      for (Node k : n.kids) list.add(toValue(k));
      return list;
    }
    java.util.Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
    for (Node k : n.kids) map.put(k.name, toValue(k));
    return map;
  }

  /** The JSON text of Java values such as read gives (Maps, Lists, Strings, Booleans, Numbers, null). */
  public static String write(Object value) {
    JsonWriter doc = new JsonWriter(null, null);
    doc.put(value);
    return doc.getText();
  }

  private void put(Object value) {
    if (value instanceof java.util.Map) {
      beginObject();
      for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
        name(String.valueOf(e.getKey()));
        put(e.getValue());
      }
      endObject();
    } else if (value instanceof List) {
      beginArray();
      for (Object item : (List<?>) value) put(item);
      endArray();
    } else if (value instanceof java.math.BigDecimal) {
      writeValue(((java.math.BigDecimal) value).toPlainString(), JsonValueType.NUMBER);
    } else {
      writeValue(String.valueOf(value), value instanceof String ? JsonValueType.STRING
          : value instanceof Boolean ? JsonValueType.BOOLEAN : value == null ? JsonValueType.OTHER : JsonValueType.NUMBER);
    }
  }

  private Node value(String name, Node parent, int depth) {
    skipSpace();
    Node n = new Node();
    n.name = name;
    n.parent = parent;
    parent.kids.add(n);
    int start = pos;
    char c = input.charAt(pos);
    if (c == '{' || c == '[') {
      n.array = c == '[';
      n.kids = new ArrayList<Node>();
      pos++;
      skipSpace();
      while (input.charAt(pos) != (n.array ? ']' : '}')) {
        String key = null;
        if (!n.array) {
          skipSpace();
          key = string();
          skipSpace();
          expect(':');
        }
        value(key, n, depth + 1);
        skipSpace();
        if (input.charAt(pos) == ',') {
          pos++;
        } else if (input.charAt(pos) != (n.array ? ']' : '}')) {
          throw error("Expected ',' or the end of the " + (n.array ? "array" : "object"));
        }
      }
      expect(n.array ? ']' : '}');
      if (depth > maxDepth) {
        n.kids = null;
        n.value = input.substring(start, pos);
      }
    } else if (c == '"') {
      n.type = JsonValueType.STRING;
      n.value = string();
    } else {
      while (pos < input.length() && ",]} \t\r\n".indexOf(input.charAt(pos)) < 0) pos++;
      n.value = input.substring(start, pos);
      n.type = n.value.equals("true") || n.value.equals("false") ? JsonValueType.BOOLEAN
          : n.value.equals("null") ? JsonValueType.OTHER : JsonValueType.NUMBER;
      if (n.type == JsonValueType.NUMBER && !n.value.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
        throw error("Invalid JSON value '" + n.value + "'");
      }
    }
    return n;
  }

  private String string() {
    expect('"');
    StringBuilder sb = new StringBuilder();
    for (char c; (c = input.charAt(pos++)) != '"'; ) {
      if (c == '\\') {
        c = input.charAt(pos++);
        int k = "bfnrt".indexOf(c);
        if (k >= 0) {
          c = "\b\f\n\r\t".charAt(k);
        } else if (c == 'u') {
          c = (char) Integer.parseInt(input.substring(pos, pos + 4), 16);
          pos += 4;
        }
      } else if (c < 0x20 && !lenient) {
        throw error("Control character in a JSON string");
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private void expect(char c) {
    if (input.charAt(pos) != c) throw error("Expected '" + c + "'");
    pos++;
  }

  private void skipSpace() {
    while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) pos++;
  }

  private JoseException error(String message) {
    return new JoseException(message + " at offset " + pos + ".");
  }
}
