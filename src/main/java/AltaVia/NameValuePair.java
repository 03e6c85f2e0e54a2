/*
 * Holds a name, value and type, all empty strings by default, with the two-argument constructor
 * leaving type empty. toString renders them as {[type]name=value}, e.g. {[int]age=5}.
 */
package AltaVia;

public class NameValuePair extends BaseNode {
	private String name = "";
	private String value = "";
	private String type = "";

	public NameValuePair() {
	}

	public NameValuePair(String n, String v) {
		this(n, v, "");
	}

	public NameValuePair(String n, String v, String t) {
		name = n;
		value = v;
		type = t;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "{[" + type + "]" + name + "=" + value + "}";
	}

}
