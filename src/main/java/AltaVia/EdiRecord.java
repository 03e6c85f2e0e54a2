package AltaVia;

import java.util.List;

/**
 * One X12 segment as the tokenizer read it: its tag, its index in the data (from 1), its elements
 * (element 0 follows the tag) and its place in the data. An element event carries a record that holds
 * just that element. The record made current by activate() is the one whose text the parser reports
 * as ExtraData and whose index path it reports as SegmentIdxPath.
 */
class EdiRecord implements AttributeSet
{
	private final ParserStateMachine owner;
	private final String tag;
	private final int index;
	private final String indexPath;
	private final String text;
	private final int end;
	private final List<EdiElement> elements;

	/**
	 * @param text the segment as it stands in the data, without its terminator
	 * @param end the offset in the data just past the segment text
	 */
	public EdiRecord(ParserStateMachine owner, String tag, int index, String indexPath, String text, int end, List<EdiElement> elements)
	{
		this.owner = owner;
		this.tag = tag;
		this.index = index;
		this.indexPath = indexPath;
		this.text = text;
		this.end = end;
		this.elements = elements;
	}

	/** Makes this record the parser's current one. */
	public void activate()
	{
		this.owner.setCurrentRecord(this);
	}

	public String getTag()
	{
		return this.tag;
	}

	public int getIndex()
	{
		return this.index;
	}

	public String getIndexPath()
	{
		return this.indexPath;
	}

	public String getText()
	{
		return this.text;
	}

	public int getElementCount()
	{
		return this.elements.size();
	}

	/** The element at i, from 0. */
	public EdiElement getElement(int i)
	{
		return this.elements.get(i);
	}

	/** The length of the element at position pos (from 1); 0 past the last element. */
	public int getElementSpan(int pos)
	{
		return pos >= 1 && pos <= this.elements.size() ? this.elements.get(pos - 1).getText().length() : 0;
	}

	/** Where the element at position pos (from 1) starts in the data; past the last element, the end of the segment. */
	public int getElementOffset(int pos)
	{
		return pos >= 1 && pos <= this.elements.size() ? this.elements.get(pos - 1).getOffset() : this.end;
	}

	/** The name of the first element: for an element event, the element's own. */
	public String getElementName()
	{
		return this.elements.isEmpty() ? "" : this.elements.get(0).getName();
	}

	/** The value of the first element: for an element event, the element's own. */
	public String getElementData()
	{
		return this.elements.isEmpty() ? "" : this.elements.get(0).getValue();
	}

	@Override
	public Attribute getAttribute(String name)
	{
		for (EdiElement e : this.elements)
		{
			if (e.getName().equalsIgnoreCase(name))
				return e;
		}
		return null;
	}
}
