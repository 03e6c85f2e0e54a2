package AltaVia;

import java.util.Vector;

/**
 * One tag of a parsed script: its name as written ("rsb:restrict"), its attributes, its text, its children and
 * the keyword object (handler) that runs it.
 */
public class ScriptElement
{
	/** The tag as written, with its prefix. */
	public final String tagName;
	/** The line of the script the tag starts on (0 when unknown). */
	public final int line;
	/** The attributes, as ScriptAttributes in the order written. */
	public final Vector attributes = new Vector();
	/** The parser that read the script this tag belongs to. */
	public final ScriptParser document;
	/** The keyword object that runs the tag; null for a tag that is not a keyword. */
	public Object handler;

	private final ScriptElement parent;
	private final Vector children = new Vector();
	private final StringBuilder text = new StringBuilder();

	public ScriptElement(ScriptParser document, ScriptElement parent, String tagName, int line)
	{
		this.document = document;
		this.parent = parent;
		this.tagName = tagName;
		this.line = line;
		if (parent != null)
			parent.children.add(this);
	}

	/** The element that holds this one; null for the script's root. */
	public ScriptElement getContext()
	{
		return parent;
	}

	/** The value of the attribute as written, or null when the tag has none of that name. */
	public String getAttribute(String name)
	{
		for (Object a : attributes)
			if (((ScriptAttribute) a).getName().equals(name))
				return ((ScriptAttribute) a).getValue();
		return null;
	}

	public Vector getChildren()
	{
		return children;
	}

	/** The text written directly inside the tag. */
	public String getText()
	{
		return text.toString();
	}

	void appendText(char[] chars, int start, int length)
	{
		text.append(chars, start, length);
	}

	/** Takes the child out of the children this element runs: the handler runs it itself. */
	public void claimChild(ScriptElement child)
	{
		children.remove(child);
	}
}
