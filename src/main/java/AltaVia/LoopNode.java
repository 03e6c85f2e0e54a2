package AltaVia;

import java.util.Vector;

/**
 * A loop where a transaction set's schema uses it: its name, the loops within it, and whether an
 * occurrence may be pruned (removable) or must stay (fixed). See SchemaMap.pruneUnusedLoops.
 */
public class LoopNode
{
	public String name;
	public Vector<LoopNode> children = new Vector<LoopNode>();
	public boolean removable;
	public boolean fixed;

	public LoopNode(String name)
	{
		this.name = name;
	}
}
