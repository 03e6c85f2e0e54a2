package AltaVia;

import java.util.Vector;

/**
 * Base of the JOSE headers (JWS and JWE): the parameters that a subclass writes from its own fields, and
 * those added by name (kid, typ, cty, ...). A header parameter list is a Vector of NameValueSetting.
 */
abstract class JoseBase implements Cloneable {
  private Vector params = new Vector();

  public void reset() {
    params.clear();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    JoseBase copy = (JoseBase) super.clone();
    // The copy gets its own parameter list, so adding to or resetting one header leaves the other
    // as it was; the NameValueSetting entries in it are shared.
    copy.params = (Vector) params.clone();
    return copy;
  }

  /** Adds the parameters that the header type holds in its own fields to v. */
  protected abstract void addHeaderParams(Vector v);

  /** Adds a parameter of the given JsonValueType; one of the same name is replaced. */
  public void addParam(String name, String value, int type) {
    addParam(params, name, value, type);
  }

  /** Adds a parameter to the list v; one of the same name is replaced. */
  public static void addParam(Vector v, String name, String value, int type) {
    // Removing first keeps each name once in the list, and a replaced parameter moves to the end.
    v.removeIf(p -> ((NameValueSetting) p).getKey().equals(name));
    v.add(new NameValueSetting(name, value, type));
  }

  /** The header as JSON: its own parameters, then the added ones. */
  public String toJson() {
    Vector v = new Vector();
    addHeaderParams(v);
    // The added parameters follow the header's own, so toJson writes them after the ones the
    // subclass supplies.
    v.addAll(params);
    JsonWriter w = new JsonWriter(null, null);
    w.beginObject();
    for (Object o : v) {
      NameValueSetting p = (NameValueSetting) o;
      w.writeField(p.getKey(), p.getValue(), p.getFlags());
    }
    w.endObject();
    return w.getText();
  }

  /** The parameters of a header in JSON text. */
  public static Vector parseParams(String json) {
    JsonWriter r = new JsonWriter(null, null);
    r.setInput(json);
    r.setStrict(true);
    r.parse();
    Vector v = new Vector();
    // Elements are numbered from 1, and the loop stops at the first missing index; an empty object
    // gives an empty list, and a repeated name keeps the later value.
    for (int i = 1; r.hasPath("/json/[" + i + "]"); i++) {
      addParam(v, r.getElementName(), r.readString(), r.readType());
    }
    return v;
  }

  /** The value of the named parameter in v, or null. */
  public static String find(Vector v, String name) {
    // The first match is also the only one when the list was built through addParam, which keeps
    // names unique.
    for (Object o : v) {
      if (((NameValueSetting) o).getKey().equals(name)) return ((NameValueSetting) o).getValue();
    }
    return null;
  }
}
