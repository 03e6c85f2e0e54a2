package AltaVia;

import java.util.ArrayList;

/** A list of QueryTreeBuilder: the nodes it starts and ends at, and its items. */
class QueryList
{
	private AttributeSet start;
	private AttributeSet end;
	private final ArrayList<QueryItem> items = new ArrayList<QueryItem>();

	public void setStart(AttributeSet start)
	{
		this.start = start;
	}

	public void setEnd(AttributeSet end)
	{
		this.end = end;
	}

	public void addItem(QueryItem item)
	{
		this.items.add(item);
	}
}
