package AltaVia;

import java.util.Enumeration;

/** The keyword object of a script's root tag (rsb:script): runs the tags in it, in order. */
public class ScriptRoot implements ExecutableStatement
{
	private final ScriptElement element;
	private final ScriptAction action = new ScriptAction();

	public ScriptRoot(ScriptElement element)
	{
		this.element = element;
	}

	@Override
	public void process(RequestContext context) throws MetadataException
	{
		for (Enumeration e = element.getChildren().elements(); e.hasMoreElements();) {
			Object handler = ((ScriptElement) e.nextElement()).handler;
			if (handler instanceof ExecutableStatement)
				((ExecutableStatement) handler).process(context);
		}
	}

	/** What the script does with the rows it pushes. */
	public ScriptAction getAction()
	{
		return action;
	}
}
