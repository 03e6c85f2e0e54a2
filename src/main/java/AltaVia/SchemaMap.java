/*
 * Holds a schema's lookup tables and its list of root loops. It also registers loop nodes by name
 * so that pruneUnusedLoops can thin out childless loops among the root loops.
 */
package AltaVia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Simplifies schema traversal by doing book-keeping.
 * 
 */
public class SchemaMap
{
	public String name;
	public Hashtable<String, SchemaLoop> loops;
	public Hashtable<String, SchemaSegment> segments;
	public Hashtable<String, SchemaComposite> composites;
	public Vector<LoopNode> rootLoops;
	public Hashtable<String, SchemaElement> elements;
	public Vector<SchemaSegment> segmentList;
	public Vector<SchemaTransactionSet> transactionSets;

	public String prefix = "";
	public String suffix = "";
	public boolean required = false;

	/**
	 * Keyed by loop name; registering a second loop with the same name replaces the first.
	 */
	private Hashtable<String, LoopNode> loopsByName;

	public SchemaMap()
	{
		super();
		this.loops = new Hashtable<String, SchemaLoop>();
		this.segments = new Hashtable<String, SchemaSegment>();
		this.composites = new Hashtable<String, SchemaComposite>();
		this.rootLoops = new Vector<LoopNode>();
		this.elements = new Hashtable<String, SchemaElement>();
		this.segmentList = new Vector<SchemaSegment>();
		this.transactionSets = new Vector<SchemaTransactionSet>();

		this.loopsByName = new Hashtable<String, LoopNode>();
	}

	public void addLoop(LoopNode loop)
	{
		this.loopsByName.put(loop.name, loop);
	}

	public void pruneUnusedLoops()
	{
		if (this.loopsByName.size() == 0)
			return;

		// Root loops grouped by name, each key mapping to a list of loop nodes.
		Hashtable refs = SchemaIndex.groupByName(this.rootLoops);

		//prune loops
		for (Enumeration enumeration = this.loopsByName.keys(); enumeration.hasMoreElements();)
		{
			String key = (String) enumeration.nextElement();

			LoopNode loop = this.loopsByName.get(key);
			// Only registered loops that have no children and whose name occurs among the root
			// loops are looked at.
			if (loop.children.size() > 0)
				continue;

			if (!refs.containsKey(key))
				continue;

			List loops = (List) refs.get(key);
			for (Iterator iter = loops.iterator(); iter.hasNext();)
			{
				LoopNode l = (LoopNode) iter.next();
				// A loop that an earlier call marked removable is dropped from rootLoops when its
				// name group has more than one loop. Otherwise a non-fixed loop is only marked, so
				// removing it takes a further call.
				if (l.removable && loops.size() != 1)
					this.rootLoops.remove(l);
				else if (!l.fixed)
					l.removable = true;
			}

		}
	}

}
