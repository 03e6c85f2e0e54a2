package AltaVia;

import java.util.ArrayList;

/** A group of QueryTreeBuilder: a list that also holds lists. */
class QueryGroup extends QueryList
{
	private final ArrayList<QueryList> lists = new ArrayList<QueryList>();

	public ArrayList<QueryList> getLists()
	{
		return this.lists;
	}
}
