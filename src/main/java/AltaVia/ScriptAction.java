package AltaVia;

import java.util.Vector;

/**
 * What a script does with the rows it pushes. Each row goes to the caller as it is pushed; a caller that sets
 * collectRows also gets them back in one batch when the script ends (its own output row first), once.
 */
public class ScriptAction
{
	public boolean collectRows;
	private boolean handled;
	private Vector rows = new Vector();

	public boolean isHandled()
	{
		return handled;
	}

	public void processRows(RequestContext context, Vector rows)
	{
		this.rows = rows;
		handled = true;
	}

	/** The rows collected: the caller's output row, then the rows pushed. */
	public Vector getRows()
	{
		return rows;
	}
}
