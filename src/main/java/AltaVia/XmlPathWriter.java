package AltaVia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an XML document by paths: "entry/content/m:properties/d:Name" sets the text of that element, and
 * "entry/link[1]@rel" an attribute (the [n] picks the n'th element of that name, from 0). Elements are made as
 * the paths name them, in that order; toString writes the document.
 */
public class XmlPathWriter {
	private final List<Element> roots = new ArrayList<Element>();
	private boolean pretty = true;

	private static final class Element {
		final String name;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Element> children = new ArrayList<Element>();
		String text;

		Element(String name) {
			this.name = name;
		}
	}

	/** Whether the document is written indented, a line an element. */
	public void setPretty(boolean pretty) {
		this.pretty = pretty;
	}

	public void set(String path, String value) {
		int at = path.indexOf('@');
		String elements = at < 0 ? path : path.substring(0, at);
		List<Element> siblings = roots;
		Element element = null;
		for (String step : elements.split("/")) {
			if (step.isEmpty())
				continue;
			int open = step.indexOf('[');
			String name = open < 0 ? step : step.substring(0, open);
			int index = open < 0 ? 0 : Integer.parseInt(step.substring(open + 1, step.indexOf(']')));
			element = null;
			for (Element e : siblings) {
				if (e.name.equals(name) && index-- == 0) {
					element = e;
					break;
				}
			}
			for (int i = 0; element == null || i <= index; i++) {
				element = new Element(name);
				siblings.add(element);
			}
			siblings = element.children;
		}
		if (at < 0)
			element.text = value;
		else
			element.attributes.put(path.substring(at + 1), value);
	}

	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder();
		for (Element root : roots)
			write(root, "", xml);
		return xml.toString();
	}

	private void write(Element e, String indent, StringBuilder xml) {
		xml.append(indent).append('<').append(e.name);
		for (Map.Entry<String, String> a : e.attributes.entrySet())
			xml.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		if (e.children.isEmpty() && e.text == null) {
			xml.append("/>").append(pretty ? "\n" : "");
			return;
		}
		xml.append('>');
		if (e.text != null)
			xml.append(escape(e.text));
		if (!e.children.isEmpty()) {
			xml.append(pretty ? "\n" : "");
			for (Element child : e.children)
				write(child, pretty ? indent + "  " : "", xml);
			xml.append(indent);
		}
		xml.append("</").append(e.name).append('>').append(pretty ? "\n" : "");
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
