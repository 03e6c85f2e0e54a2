package AltaVia;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/** Indexes of schema loops. */
class SchemaIndex
{
	/** The loops grouped by name, each group in the order of the list. */
	public static Hashtable<String, List<LoopNode>> groupByName(Vector<LoopNode> loops)
	{
		Hashtable<String, List<LoopNode>> groups = new Hashtable<String, List<LoopNode>>();
		for (LoopNode loop : loops)
			groups.computeIfAbsent(loop.name, k -> new Vector<LoopNode>()).add(loop);
		return groups;
	}
}
