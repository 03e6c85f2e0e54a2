package AltaVia;

/**
 * A node of the X12 parser's tree: the root (type 6, named "root"), an interchange (3), a functional
 * group (4), a transaction set (5), a segment (2) or an element (1). Envelope and element nodes hold
 * their record, whose elements are the node's attributes.
 */
class TreeNode extends PathNode
{
	private final int type;
	private final String name;
	private final EdiRecord record;

	private TreeNode firstChild;
	private TreeNode lastChild;
	private int childCount;

	public TreeNode(int type, String name, EdiRecord record)
	{
		this.type = type;
		this.name = name;
		this.record = record;
	}

	public int getType()
	{
		return this.type;
	}

	public EdiRecord getRecord()
	{
		return this.record;
	}

	/** The tag of the node's record where it differs from the node's name: an element node's segment. */
	public String getTag()
	{
		return this.record == null || this.record.getTag().equals(this.name) ? "" : this.record.getTag();
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public AttributeSet getAttributes()
	{
		return this.record;
	}

	@Override
	public TreeNode getParent()
	{
		return (TreeNode) super.getParent();
	}

	@Override
	public TreeNode getNextSibling()
	{
		return (TreeNode) super.getNextSibling();
	}

	@Override
	public TreeNode getFirstChild()
	{
		return this.firstChild;
	}

	@Override
	public TreeNode getLastChild()
	{
		return this.lastChild;
	}

	@Override
	public int getChildCount()
	{
		return this.childCount;
	}

	/**
	 * Adds the child at the position, counted from 1 (1 puts it first); 0, or a position past the last
	 * child, appends it.
	 */
	@Override
	public void insertChild(PathNode child, int position)
	{
		TreeNode prev = position == 0 ? this.lastChild : null;
		TreeNode next = position == 0 ? null : this.firstChild;
		for (int i = 1; i < position && next != null; i++)
		{
			prev = next;
			next = next.getNextSibling();
		}

		TreeNode node = (TreeNode) child;
		node.setParent(this);
		node.setPrevSibling(prev);
		node.setNextSibling(next);
		if (prev == null)
			this.firstChild = node;
		if (next == null)
			this.lastChild = node;
		this.childCount++;
	}

	public void addChild(TreeNode child, int position)
	{
		this.insertChild(child, position);
	}

	public void appendChild(TreeNode child)
	{
		this.insertChild(child, 0);
	}

	/** Selects the node at the path's steps from this node (absolute: the first step names this node). */
	public TreeNode find(PathStep step, boolean absolute)
	{
		return (TreeNode) this.select(step, absolute);
	}
}
