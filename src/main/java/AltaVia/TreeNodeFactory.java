package AltaVia;

/** Makes the nodes of the X12 parser's tree. */
class TreeNodeFactory
{
	/** A node for a record: an element node (type 1) is named by its element, any other by the record's tag. */
	public TreeNode createRecordNode(int type, EdiRecord r)
	{
		return new TreeNode(type, type == 1 ? r.getElementName() : r.getTag(), r);
	}

	/** The root of the tree, named "root" (absolute paths start there). */
	public TreeNode createEmptyNode(int type)
	{
		return new TreeNode(type, "root", null);
	}

	/** A node without a record, such as a segment. */
	public TreeNode createNamedNode(int type, String name)
	{
		return new TreeNode(type, name, null);
	}
}
