package AltaVia;

import java.util.Enumeration;

/**
 * The keyword object of a script's root tag (rsb:script), and of an rsb:script inside it: runs the tags in it, in
 * order; one with method="..." only when the request's method (GET when none is known) is that one.
 */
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
		String method = element.getAttribute("method");
		RequestSegment segment = RequestSegments.current();
		String requestMethod = segment == null ? context.getInputRow().getAttribute("data:httpmethod") : segment.getRequest().getMethod();
		if (method != null && !method.equalsIgnoreCase(requestMethod == null ? "GET" : requestMethod))
			return;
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
