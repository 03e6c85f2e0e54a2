package AltaVia;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a script's XML text into its tags, then makes each tag's keyword object, parents before children,
 * and hands each child to its parent's keyword when that keyword is Attachable.
 */
public class ScriptParser
{
	/** The path of the script, which the keywords use as their base path. */
	public final String path;

	public ScriptParser(String path)
	{
		this.path = path;
	}

	/** The root tag of the script, with the keyword objects made. */
	public ScriptElement parse(String text) throws MetadataException
	{
		Reader reader = new Reader();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(text)), reader);
		} catch (Exception e) {
			throw new ScriptException("rsb:script", "The script " + path + " cannot be read: " + StringUtils.getMessage(e), null);
		}
		reader.root.handler = new ScriptRoot(reader.root);
		build(reader.root);
		return reader.root;
	}

	private static void build(ScriptElement element) throws MetadataException
	{
		for (Object child : new Vector(element.getChildren())) {
			ScriptElement c = (ScriptElement) child;
			Validator.validate(c);
			build(c);
			if (element.handler instanceof Attachable)
				((Attachable) element.handler).attachTo(c);
		}
	}

	private class Reader extends DefaultHandler
	{
		private Locator locator;
		private ScriptElement root;
		private ScriptElement current;

		@Override
		public void setDocumentLocator(Locator locator)
		{
			this.locator = locator;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs)
		{
			current = new ScriptElement(ScriptParser.this, current, qName, locator == null ? 0 : locator.getLineNumber());
			for (int i = 0; i < attrs.getLength(); i++)
				current.attributes.add(new ScriptAttribute(attrs.getQName(i), attrs.getValue(i)));
			if (root == null)
				root = current;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			current = current.getContext();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if (current != null)
				current.appendText(ch, start, length);
		}
	}
}
