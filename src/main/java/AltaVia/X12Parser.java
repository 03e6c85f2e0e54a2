/*
 * Parses X12 data by reading a whole stream into a string and handing it to a ParserStateMachine,
 * which calls back into this class through its EventSink methods as each structure starts and
 * ends. Each structural callback sets or clears a bit in stateFlags and grows a TreeNode tree at
 * cursor unless the validation level is 3. It then forwards the event to the optional debug sink
 * and to the X12EventListener given at construction. After a parse, setXPath, HasXPath and
 * PrintXML read that tree. handleProperty exposes the settings by name, and these survive parse
 * calls while the per-stream state is cleared by each parse.
 */
package AltaVia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A simple event-based X12 parser.
 * 
 */
public class X12Parser extends BaseParser implements EventSink
{
	private String encoding;
	private int validationLevel;

	private long offset;
	/**
	 * Bit 1 is set while an interchange is open, bit 2 while a group is open and bit 4 while a
	 * transaction is open; the delimiter setters read bit 1.
	 */
	private int stateFlags;
	/**
	 * When true, selectXPath stores the path of the node it found rather than the text it was
	 * given.
	 */
	private boolean resolveOnSet;
	private boolean dirty;
	private String xmlTag;
	private String xpathDefault;
	/**
	 * Path of the last successful selectXPath; it is cleared for each new stream.
	 */
	private String currentPath;
	
	private ParserStateMachine stateMachine;

	private EdiRecord currentRecord;
	/**
	 * Top node of type 6, created at the first interchange of a stream; it stays null until then,
	 * or when no tree is built. PrintXML prints only its children.
	 */
	private TreeNode rootNode;
	/**
	 * Node chosen by the last successful selectXPath, and the start point for relative paths.
	 */
	private TreeNode currentNode;
	/**
	 * Build position: the node that new children are attached to while events arrive.
	 */
	private TreeNode cursor;

	private TreeNodeFactory treeFactory = new TreeNodeFactory();

	private boolean useSchemaId;
	private boolean preserveWhitespace;

	/**
	 * These two are kept here as well as in the state machine, so resetStreamState can reapply
	 * them after the machine is reset.
	 */
	private boolean allowShortIsa;
	private String isaDelimiterValue;

	/**
	 * When true, delimiters can be changed only while an interchange is open.
	 */
	private boolean changeDelimiterCheck;

	private InputStream input = null;

	private static Vector pool = new Vector();

	// Event listener objects

	private X12EventListener listener;
	/**
	 * When non-null, it gets each structural callback and each error-detail callback before the
	 * listener does.
	 */
	private EventSink debugListener = null;

	/**
	 * Creates a parser that reports to the given listener, if it is a {@link X12EventListener}.
	 */
	public X12Parser(Object listener, Object context)
	{
		super(context);
		
		// A listener of any other type, or null, leaves listener null, and every event is then
		// dropped.
		if (listener != null && listener instanceof X12EventListener)
			this.listener = (X12EventListener)listener;

		// The state machine must exist before resetState and setMode run, since both call into it.
		this.stateMachine = new ParserStateMachine(this);
		this.stateMachine.setEventSink(this);

		this.resetState();
		this.setMode(0);
	}

	/**
	 * Reset all parser state flags.
	 */
	private void resetState()
	{
		// Restores the setting defaults: ASCII encoding, level 0 (tree built), delimiter-change
		// check on, and no short ISA allowed.
		this.validationLevel = 0;

		this.useSchemaId = false;
		this.preserveWhitespace = false;
		this.allowShortIsa = false;
		this.isaDelimiterValue = "";
		this.input = null;
		this.xmlTag = "";
		this.xpathDefault = "";
		this.encoding = "ASCII";
		this.changeDelimiterCheck = true;
		
		// Then clears the per-stream state, which also pushes the just-reset short-ISA settings to
		// the state machine.
		this.resetStreamState();
	}

	private void resetStreamState()
	{
		// Clears everything tied to one stream, including the tree and the XPath selection, but
		// leaves the settings alone. parse calls only this, so properties set before a parse stay
		// in force.
		this.offset = 0;
		this.dirty = false;
		this.stateFlags = 0;
		this.currentRecord = null;
		this.currentNode = null;
		this.rootNode = null;
		this.cursor = null;
		
		this.stateMachine.reset();

		this.currentPath = "";

		// Reapplies the short-ISA settings kept in this class to the freshly reset state machine.
		this.stateMachine.setAllowShortIsa(this.allowShortIsa);
		this.stateMachine.setIsaDelimiter(this.isaDelimiterValue);
	}
	
	@Override
	public void setMode(int flags)
	{
		super.setMode(flags);

		FormatHandler serializer = this.getFormatHandler();

		// A type 2 handler is cast to XmlFormatHandler to pass on the whitespace setting. The
		// PreserveWhitespace property calls setMode again so that a change reaches the current
		// handler.
		if (serializer.getType() == 2)
		{
			((XmlFormatHandler) serializer).setPreserveWhitespace(this.preserveWhitespace);
		}

		// The state machine is handed whatever handler is in force after the mode change.
		this.stateMachine.setFormatHandler(this.getFormatHandler());
	}
	
	public String getEncoding()
	{
		return this.encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * @return Returns the validationLevel.
	 */
	public int getValidationLevel()
	{
		return this.validationLevel;
	}

	/**
	 * Set the validation level. Values outside [0-3] are replaced by 3.
	 * 
	 * @param validationLevel
	 *        The validation level.
	 */
	public void setValidationLevel(int validationLevel)
	{
		// Because any out-of-range value becomes 3, such input also turns off tree building and
		// XPath use. For example, 7 and -1 both end up as 3.
		this.validationLevel = validationLevel;
		if (this.validationLevel < 0 || this.validationLevel > 3)
		{
			this.validationLevel = 3;
		}
	}

	/**
	 * Set the XML Tag.
	 * 
	 * @param xmlTag
	 *        The XML Tag.
	 */
	public void setXmlTag(String xmlTag)
	{
		this.xmlTag = xmlTag;
	}

	private boolean isResolveXPathOnSet()
	{
		return this.resolveOnSet;
	}

	public void setResolveXPathOnSet(boolean resolve)
	{
		this.resolveOnSet = resolve;
	}

	public String getExtraData()
	{
		return this.stateMachine.getExtraData();
	}

	public String getSegmentIndexPath()
	{
		if (this.stateMachine == null)
			return "";

		return this.stateMachine.getSegmentIndexPath();
	}

	public void setXPath(String path) throws ProtocolException
	{
		// Null, empty and "." leave the selection unchanged and raise no error.
		if (path == null || path.length() == 0 || path.equals("."))
		{
			return;
		}

		// selectXPath throws 1013 when no tree exists; a path that matches nothing gives 1012
		// here.
		if (!this.selectXPath(path))
			throw new ProtocolException(1012, "Invalid XPath.");

		return;
	}

	/**
	 * Parses the X12 data of the stream (read in the Encoding charset): fires the events and, below
	 * validation level 3, builds the tree that setXPath and PrintXML read.
	 */
	public void parse(InputStream input) throws IOException
	{
		// Per-stream state is cleared first so that nodes and flags from an earlier stream cannot
		// carry over; the settings are kept.
		this.resetStreamState();
		this.input = input;
		// The whole stream is read into memory and decoded with the encoding name. An unknown name
		// raises UnsupportedEncodingException, an IOException, before any event fires.
		this.stateMachine.parse(new String(input.readAllBytes(), this.encoding));
	}

	public String printXml()
	{
		// Returns an empty string when no tree was built; otherwise it joins toXml of each
		// top-level node, starting at indent 0.
		String xml = "";

		if (this.rootNode != null)
		{
			TreeNode child = this.rootNode.getFirstChild();
			while (child != null)
			{
				xml += this.toXml(child, 0);
				child = child.getNextSibling();
			}
		}

		return xml;
	}

	@Override
	protected String handleProperty(PropertyRequest entry) throws ProtocolException
	{
		// Each branch returns the current value as a string for a query, while a set falls through
		// to the final empty return. Names not matched here go to the base class, including
		// query-only names sent as sets and action-only names sent as queries.
		if (entry.is("Encoding"))
		{
			if (entry.isQuery())
				return this.getEncoding();

			this.setEncoding(entry.getString());
		}
		else if (entry.is("CrossFieldValidationEnabled"))
		{
			if (entry.isQuery())
				return "" + this.isCrossFieldValidationEnabled();

			this.setCrossFieldValidationEnabled(entry.getBoolean());
		}
		else if (entry.is("FieldDatatypeValidationEnabled"))
		{
			if (entry.isQuery())
				return "" + this.isFieldDatatypeValidationEnabled();

			this.setFieldDatatypeValidationEnabled(entry.getBoolean());
		}
		else if (entry.is("ResolveXPathOnSet"))
		{
			if (entry.isQuery())
				return "" + this.isResolveXPathOnSet();

			this.setResolveXPathOnSet(entry.getBoolean());
		}
		else if (entry.is("ElementDelimiter"))
		{
			if (entry.isQuery())
				return "" + this.getElementDelimiter();

			// getCharValue turns the request's value into the single delimiter character. The
			// setter throws 1100 outside an interchange while the change check is on.
			this.setElementDelimiter(this.getCharValue(entry));
		}
		else if (entry.is("SegmentDelimiter"))
		{
			if (entry.isQuery())
				return "" + this.getSegmentDelimiter();

			this.setSegmentDelimiter(this.getCharValue(entry));
		}
		else if (entry.is("ComponentDelimiter"))
		{
			if (entry.isQuery())
				return "" + this.getComponentDelimiter();

			this.setComponentDelimiter(this.getCharValue(entry));
		}
		else if (entry.is("ChangeDelimiterCheck"))
		{
			if (entry.isQuery())
				return "" + this.changeDelimiterCheck;

			this.changeDelimiterCheck = entry.getBoolean();
		}
		else if (entry.is("ReleaseChar"))
		{
			if (entry.isQuery())
				return "" + this.getReleaseChar();

			this.setReleaseChar(this.getCharValue(entry));
		}
		else if (entry.is("ConvertToXML"))
		{
			// ConvertToXML is action-only: a query yields an empty string, and a set returns the
			// converted XML.
			if (entry.isQuery())
			{
				return "";
			}
			else
			{
				return this.convertToXml(entry.getString());
			}
		}
		else if (entry.is("HasXPath") && !entry.isQuery())
		{
			return "" + this.hasXPath(entry.getString());
		}
		else if ((entry.is("PrintXElements") || entry.is("PrintXML")) && entry.isQuery())
		{
			return this.printXml();
		}
		else if (entry.is("AllowShortISA"))
		{
			if (entry.isQuery())
				return "" + this.isAllowShortIsa();
			
			this.setAllowShortIsa(entry.getBoolean());
		}
		else if (entry.is("ISADelimiter"))
		{
			if (entry.isQuery())
				return "" + this.getIsaDelimiter();
			
			this.setIsaDelimiter(entry.getString());
		}
		else if (entry.is("AllowTrailingSeparator"))
		{
			if (entry.isQuery())
				return "" + this.isAllowTrailingSeparator();
			
			this.setAllowTrailingSeparator(entry.getBoolean());
		}
		else if (entry.is("UseSchemaId"))
		{
			if (entry.isQuery())
				return "" + this.useSchemaId;

			this.useSchemaId = entry.getBoolean();
		}
		else if (entry.is("PreserveWhitespace"))
		{
			if (entry.isQuery())
				return "" + this.preserveWhitespace;

			this.preserveWhitespace = entry.getBoolean();
			// Reapplying the current output mode passes the new whitespace flag on to an XML
			// handler.
			this.setMode(this.getOutputMode());
		}
		else if (entry.is("ExtraData") && entry.isQuery())
		{
			return this.getExtraData();
		}
		else if (entry.is("SegmentIdxPath") && entry.isQuery())
		{
			return this.getSegmentIndexPath();
		}
		else
		{
			return super.handleProperty(entry);
		}

		return "";
	}
	
	private char getComponentDelimiter()
	{
		return this.getDelimiters().getComponentDelimiter();
	}

	private void setComponentDelimiter(char delimiter)
	{
		// Bit 1 of stateFlags is set only between onInterchangeStart and onInterchangeEnd, so with
		// the check on, any delimiter set outside an interchange fails with 1100. The other three
		// delimiter setters apply the same rule.
		if (this.changeDelimiterCheck && (this.stateFlags & 1) == 0)
			throw new ProtocolException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
		
		this.getDelimiters().setComponentDelimiter(delimiter);
	}
	
	private char getElementDelimiter()
	{
		return this.getDelimiters().getElementDelimiter();
	}
	
	private void setElementDelimiter(char delimiter)
	{
		if (this.changeDelimiterCheck && (this.stateFlags & 1) == 0)
			throw new ProtocolException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
		
		this.getDelimiters().setElementDelimiter(delimiter);
	}
	
	private char getSegmentDelimiter()
	{
		return this.getDelimiters().getSegmentDelimiter();
	}
	
	private void setSegmentDelimiter(char delimiter)
	{
		if (this.changeDelimiterCheck && (this.stateFlags & 1) == 0)
			throw new ProtocolException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
		
		this.getDelimiters().setSegmentDelimiter(delimiter);
	}
	
	private char getReleaseChar()
	{
		return this.getDelimiters().getReleaseChar();
	}
	
	private void setReleaseChar(char delimiter)
	{
		if (this.changeDelimiterCheck && (this.stateFlags & 1) == 0)
			throw new ProtocolException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
		
		this.getDelimiters().setReleaseChar(delimiter);
	}

	public boolean isCrossFieldValidationEnabled()
	{
		return this.stateMachine.isCrossFieldValidationEnabled();
	}
	
	public void setCrossFieldValidationEnabled(boolean validationEnabled)
	{
		this.stateMachine.setCrossFieldValidationEnabled(validationEnabled);
	}
	
	private boolean isFieldDatatypeValidationEnabled()
	{
		return this.stateMachine.isFieldDatatypeValidationEnabled();
	}
	
	protected void setFieldDatatypeValidationEnabled(boolean formatValidation)
	{
		this.stateMachine.setFieldDatatypeValidationEnabled(formatValidation);
	}
	
	private boolean isAllowTrailingSeparator()
	{
		return this.stateMachine.isAllowTrailingSeparator();
	}
	
	protected void setAllowTrailingSeparator(boolean allowTrailing)
	{
		this.stateMachine.setAllowTrailingSeparator(allowTrailing);
	}
	
	private boolean isAllowShortIsa()
	{
		return this.stateMachine.isAllowShortIsa();
	}
	
	protected void setAllowShortIsa(boolean allowShortIsa)
	{
		// Also stored locally so that resetStreamState can reapply it for the next stream.
		this.allowShortIsa = allowShortIsa;
		this.stateMachine.setAllowShortIsa(allowShortIsa);
	}
	
	private String getIsaDelimiter()
	{
		return this.stateMachine.getIsaDelimiter();
	}
	
	private void setIsaDelimiter(String string)
	{
		this.isaDelimiterValue = string;
		this.stateMachine.setIsaDelimiter(string);
	}
	
	/**
	 * Select the node at the x-path as the current node.
	 * 
	 * @param xpath
	 *        The XPath.
	 * @return True if a node was found.
	 * @throws ProtocolException
	 */
	private boolean selectXPath(String xpath) throws ProtocolException
	{
		if (xpath == null || xpath.length() == 0 || xpath.equals("."))
			return false;
		
		// No tree exists before the first interchange of a parse, or at validation level 3.
		if (this.rootNode == null)
			throw new ProtocolException(1013, "DOM tree unavailable (set BuildDOM and reparse).");

		TreeNode node = this.findNode(xpath);
		if (node != null)
		{
			// Only a match changes the selection; when nothing matches, currentNode and
			// currentPath keep their previous values.
			this.currentNode = node;
			EdiRecord r = this.currentNode.getRecord();
			if (r != null)
				r.activate();

			this.currentPath = xpath;
			if (this.resolveOnSet)
				this.currentPath = node.getPath();
		}

		return node != null;
	}

	/**
	 * Check that the x-path leads to a node.
	 * 
	 * @param xpath
	 *        The XPath.
	 * @return True if a node was found.
	 * @throws ProtocolException
	 */
	private boolean hasXPath(String xpath) throws ProtocolException
	{
		// Runs the same checks and lookup as selectXPath but leaves the selection untouched.
		if (xpath == null || xpath.length() == 0 || xpath.equals("."))
			return false;
		
		if (this.rootNode == null)
			throw new ProtocolException(1013, "DOM tree unavailable (set BuildDOM and reparse).");

		return this.findNode(xpath) != null;
	}

	// Event handling

	/**
	 * Position at which group and transaction nodes are added.
	 * 
	 * @return 1 for validation level 2, otherwise 0.
	 */
	private int getChildPosition()
	{
		switch (this.getValidationLevel())
		{
			case 2:
				return 1;
		}

		return 0;
	}

	/**
	 * Do we need to build a tree?
	 */
	private boolean isBuildingTree()
	{
		// Levels 0, 1 and 2 build the tree. Only level 3 skips it, and 3 is also the value forced
		// for out-of-range input.
		return this.getValidationLevel() != 3;
	}

	private void moveToInterchange()
	{
		// Climbs from cursor to the nearest node of type 3, the type onInterchangeStart gives its
		// nodes.
		while (this.cursor != null && this.cursor.getType() != 3)
			this.cursor = this.cursor.getParent();
	}
	
	private void moveToTransaction()
	{
		// Climbs to the nearest node of type 5, the type onTransactionStart creates.
		while (this.cursor != null && this.cursor.getType() != 5)
			this.cursor = this.cursor.getParent();
	}

	/**
	 * Position at which interchange nodes are added to the root.
	 * 
	 * @return 1 for validation levels 1 and 2, otherwise 0.
	 */
	private int getRootPosition()
	{
		// Level 3 reaches the final return, but no tree is built at that level.
		switch (this.getValidationLevel())
		{
			case 0:
				return 0;
			case 1:
			case 2:
				return 1;
		}

		return 0;
	}
	
	private void moveToGroup()
	{
		// Climbs to the nearest node of type 4, the type onGroupStart creates.
		while (this.cursor != null && this.cursor.getType() != 4)
			this.cursor = this.cursor.getParent();
	}

	/**
	 * Reads the number held in the first element of the record, or 0 if it has no elements.
	 */
	private int getTrailerCount(EdiRecord r)
	{
		// For example, a trailer whose first element reads "2" gives 2. Text that is not a decimal
		// integer makes parseInt throw NumberFormatException out of the end callback.
		if (r.getElementCount() <= 0)
			return 0;
		
		return Integer.parseInt(r.getElement(0).getText());
	}
	
	/**
	 * Retrieve the node at the specified XPath.
	 * 
	 * @param xpath
	 *        The XPath.
	 */
	private TreeNode findNode(String xpath)
	{
		// For example, "/a/b" becomes "root/a/b" and starts at rootNode. "a/b" starts at
		// currentNode, or at rootNode when nothing is selected.
		boolean absolute = false;

		if (xpath.startsWith("/"))
		{
			absolute = true;
			xpath = "root" + xpath;
		}

		TreeNode node;

		if (absolute || this.currentNode == null)
			node = this.rootNode;
		else
			node = this.currentNode;

		PathStep step = new PathStep(xpath, "/");
		step.setIgnoreEmpty(true);
		// With no steps, or with no start node, the start node itself is returned, and it may be
		// null.
		if (step.hasNext() && node != null)
			node = node.find(step, absolute);

		return node;
	}

	private String convertToXml(String segmentData)
	{
		// A fresh converter takes this parser's settings and the given segment text, so the tree
		// and selection are not touched.
		XmlConverter transformer = new XmlConverter(null, new Object());
		transformer.setSettings(this.getSettings());
		transformer.setInput(segmentData);

		// Output modes 0, 1, 3, 4 and 5 map to converter formats 1, 0, 2, 3 and 4, each without
		// indent. Any other mode leaves the converter's own format and indent.
		if (this.getOutputMode() == 0)
		{
			transformer.setFormat(1);
			transformer.setIndent(0);
		}
		else if (this.getOutputMode() == 1)
		{
			transformer.setFormat(0);
			transformer.setIndent(0);
		}
		else if (this.getOutputMode() == 3)
		{
			transformer.setFormat(2);
			transformer.setIndent(0);
		}
		else if (this.getOutputMode() == 4)
		{
			transformer.setFormat(3);
			transformer.setIndent(0);
		}
		else if (this.getOutputMode() == 5)
		{
			transformer.setFormat(4);
			transformer.setIndent(0);
		}

		transformer.convert();

		return transformer.getOutput();
	}

	private String toXml(TreeNode node, int indent)
	{
		StringBuilder xml = new StringBuilder();

		// Two spaces per level; for example, indent 2 gives four spaces before the tag.
		String indentation = "";

		for (int i = 0; i < indent; i++)
			indentation += "  ";

		xml.append(indentation);
		xml.append("<");
		xml.append(node.getName());

		if (!StringUtils.isNullOrEmpty(node.getTag()))
		{
			xml.append(" tag=\"");
			xml.append(node.getTag());
			xml.append("\"");
		}

		// Each element of the node's record becomes an attribute, its name followed by its escaped
		// value.
		EdiRecord properties = node.getRecord();
		if (properties != null)
		{
			for (int i = 0; i < properties.getElementCount(); i++)
			{
				EdiElement element = properties.getElement(i);
				xml.append(" ");
				xml.append(element.getName());
				xml.append("=\"");
				XmlFormatHandler.appendEscaped(element.getValue(), xml);
				xml.append("\"");
			}
		}

		TreeNode child = node.getFirstChild();
		// A childless node closes itself. Otherwise its children are written one level deeper and
		// a closing tag follows, with each line ending in CRLF.
		if (child == null)
		{
			xml.append("/>\r\n");
		}
		else
		{
			xml.append(">\r\n");
			while (child != null)
			{
				xml.append(this.toXml(child, indent + 1));
				child = child.getNextSibling();
			}
			xml.append(indentation);
			xml.append("</");
			xml.append(node.getName());
			xml.append(">\r\n");
		}

		return xml.toString();
	}

	// ***********************************************************************************************
	// * EventSink interface implementation
	// ***********************************************************************************************

	/**
	 * Receive Interchange Prefix
	 */
	@Override
	public void onInterchangeStart(EdiRecord r)
	{
		this.currentRecord = r;

		// Opening the interchange sets bit 1, which allows delimiter changes.
		this.stateFlags |= 1;

		if (this.isBuildingTree())
		{
			this.cursor = this.treeFactory.createRecordNode(3, r);
			// The root is created only at the first interchange of a stream, so later interchanges
			// in the same stream are added under the same root.
			if (this.rootNode == null)
				this.rootNode = this.treeFactory.createEmptyNode(6);

			this.rootNode.addChild(this.cursor, this.getRootPosition());
		}

		String extraData = "";

		FormatHandler serializer = this.getFormatHandler();
		// If the control number cannot be read and raiseDocumentError returns, the event still
		// fires with an empty control number.
		try {
			extraData = serializer.getInterchangeControlNumber(r);
		} catch (Exception e) {
			// The position passed is elementCount + 1; for example, 16 for a record with 15
			// elements.
			this.raiseDocumentError(10, "IX Control Number is missing.", r.getIndex(), r.getTag(), "000", "8", "1", r.getElementCount() + 1, r.getElementSpan(r.getElementCount() + 1), r.getElementOffset(r.getElementCount() + 1));
		}

		// The debug sink sees the record before the listener sees the event.
		if (this.debugListener != null)
			this.debugListener.onInterchangeStart(r);

		this.fireInterchangeStart(r.getTag(), extraData, this.stateMachine.getExtraData());
	}

	/**
	 * Receive Interchange Suffix
	 */
	@Override
	public void onInterchangeEnd(EdiRecord r)
	{
		this.currentRecord = r;

		// Clearing bit 1 blocks delimiter changes again until the next interchange.
		this.stateFlags &= ~1;

		if (this.isBuildingTree())
		{
			// The cursor climbs to the interchange node and then to its parent, the root, skipping
			// any nodes still open below it.
			this.moveToInterchange();
			this.cursor = this.cursor.getParent();
		}
		
		String extraData = "";
		
		FormatHandler serializer = this.getFormatHandler();
		try {
			extraData = serializer.getTrailerControlNumber(r);
		} catch (ProtocolException e) {
			this.raiseDocumentError(10, "IX End Control Number is missing.", r.getIndex(), r.getTag(), "000", "8", "1", r.getElementCount() + 1, r.getElementSpan(r.getElementCount() + 1), r.getElementOffset(r.getElementCount() + 1));
		}

		if (this.debugListener != null)
			this.debugListener.onInterchangeEnd(r);

		this.fireInterchangeEnd(r.getTag(), extraData, this.stateMachine.getExtraData());
	}

	/**
	 * Receive Group Prefix
	 */
	@Override
	public void onGroupStart(EdiRecord r)
	{
		this.currentRecord = r;

		this.stateFlags |= 2;

		if (this.isBuildingTree())
		{
			TreeNode newNode = this.treeFactory.createRecordNode(4, r);
			// The group node is added under the cursor and becomes the new cursor, so transactions
			// nest under it.
			this.cursor.addChild(newNode, this.getChildPosition());
			this.cursor = newNode;
		}

		String extraData = "";

		FormatHandler serializer = this.getFormatHandler();
		try {
			extraData = serializer.getGroupControlNumber(r);
		} catch (ProtocolException e) {
			// Only code 1011 is turned into document error 10 with the exception's message. Any
			// other ProtocolException propagates out of this callback before the event fires.
			if (e.getCode() != 1011)
				throw e;
			
			this.raiseDocumentError(10, ProtocolException.messageOf(e), r.getIndex(), r.getTag(), "024", "8", "1", r.getElementCount() + 1, r.getElementSpan(r.getElementCount() + 1), r.getElementOffset(r.getElementCount() + 1));
		}

		if (this.debugListener != null)
			this.debugListener.onGroupStart(r);

		this.fireGroupStart(r.getTag(), extraData, this.stateMachine.getExtraData());
	}

	/**
	 * Receive Group Suffix
	 */
	@Override
	public void onGroupEnd(EdiRecord r)
	{
		this.currentRecord = r;

		this.stateFlags &= ~2;

		if (this.isBuildingTree())
		{
			this.moveToGroup();
			this.cursor = this.cursor.getParent();
		}
		
		String extraData = "";
		
		FormatHandler serializer = this.getFormatHandler();
		try {
			extraData = serializer.getTrailerControlNumber(r);
		} catch (ProtocolException e) {
			this.raiseDocumentError(10, "GS End Control Number is missing.", r.getIndex(), r.getTag(), "000", "8", "1", r.getElementCount() + 1, r.getElementSpan(r.getElementCount() + 1), r.getElementOffset(r.getElementCount() + 1));
		}

		if (this.debugListener != null)
			this.debugListener.onGroupEnd(r);

		// The count handed on is read from the trailer's first element.
		this.fireGroupEnd(r.getTag(), extraData, this.getTrailerCount(r), this.stateMachine.getExtraData());
	}

	/**
	 * Receive Transaction Prefix
	 */
	@Override
	public void onTransactionStart(EdiRecord r)
	{
		this.currentRecord = r;

		this.stateFlags |= 4;

		if (this.isBuildingTree())
		{
			TreeNode newNode = this.treeFactory.createRecordNode(5, r);
			this.cursor.addChild(newNode, this.getChildPosition());
			this.cursor = newNode;
		}

		FormatHandler serializer = this.getFormatHandler();
		// Unlike the other start callbacks, this one does not catch failures to read the set name
		// or the schema id.
		String txSetName = serializer.getTransactionSetName(r);
		String schemaId = serializer.getSchemaId(r);

		if (this.debugListener != null)
			this.debugListener.onTransactionStart(r);

		this.fireTransactionStart(r.getTag(), txSetName, schemaId, this.stateMachine.getExtraData());
	}

	/**
	 * Receive Transaction Suffix
	 */
	@Override
	public void onTransactionEnd(EdiRecord r)
	{
		this.currentRecord = r;

		this.stateFlags &= ~4;

		if (this.isBuildingTree())
		{
			// Climbs to the transaction node and then one level up, to the node that holds it.
			this.moveToTransaction();
			this.cursor = this.cursor.getParent();
		}
		
		String extraData = "";
		
		FormatHandler serializer = this.getFormatHandler();
		try {
			extraData = serializer.getTrailerControlNumber(r);
		} catch (ProtocolException e) {
			this.raiseDocumentError(10, "TX End Control Number is missing.", r.getIndex(), r.getTag(), "000", "8", "1", r.getElementCount() + 1, r.getElementSpan(r.getElementCount() + 1), r.getElementOffset(r.getElementCount() + 1));
		}

		if (this.debugListener != null)
			this.debugListener.onTransactionEnd(r);

		this.fireTransactionEnd(r.getTag(), extraData, this.getTrailerCount(r), this.stateMachine.getExtraData());
	}

	/**
	 * Receive Segment
	 */
	@Override
	public void onSegmentStart(String segment)
	{
		// The segment node goes last among the cursor's children and becomes the cursor. Following
		// elements nest under it until onSegmentEnd moves back up, so starts and ends must come in
		// pairs.
		if (this.isBuildingTree())
		{
			// Partial DOM building
			TreeNode newNode = this.treeFactory.createNamedNode(2, segment);
			this.cursor.appendChild(newNode);
			this.cursor = newNode;
		}

		this.fireSegmentStart(segment);
	}

	/**
	 * Receive Segment Suffix
	 */
	@Override
	public void onSegmentEnd()
	{
		if (this.isBuildingTree())
		{
			// Moves up one level, back to the node that was current before onSegmentStart.
			this.cursor = this.cursor.getParent();
		}

		this.fireSegmentEnd();
	}

	/**
	 * Receive Element
	 */
	@Override
	public void onElement(EdiRecord r)
	{
		this.currentRecord = r;

		// Element nodes are leaves: each is appended under the current segment without moving the
		// cursor.
		if (this.isBuildingTree())
		{
			// Partial DOM building
			TreeNode newNode = this.treeFactory.createRecordNode(1, r);
			this.cursor.appendChild(newNode);
		}

		this.fireElement(r.getTag(), r.getElementName(), r.getElementData(), this.stateMachine.getExtraData());
	}

	/**
	 * Receive Document Prefix
	 */
	@Override
	public void onDocumentStart(String documentName)
	{
	}

	/**
	 * Receive Document Suffix
	 */
	@Override
	public void onDocumentEnd(EdiRecord r)
	{
	}

	/**
	 * Look up the schema for a transaction set, asking the listener to resolve it when missing.
	 */
	@Override
	public void selectSchema(FormatHandler handler, String transactionSet)
	{
		// The resolve event gives the listener a chance to supply the schema, and then the lookup
		// runs once more.
		SchemaTransactionSet schema = this.findSchema(transactionSet);
		if (schema == null)
		{
			this.fireResolveSchema(transactionSet, this.getSchemaSource());

			schema = this.findSchema(transactionSet);
		}

		// If both lookups fail, error 1005 is reported and the state machine is given the null
		// result.
		if (schema == null)
		{
			this.reportError(1005, "Could not find schema for transaction set " + transactionSet);
		}

		this.stateMachine.setSchema(schema);
	}

	@Override
	public void reportError(int err, String desc)
	{
		// Plain errors go only to the listener, not to the debug sink.
		if (this.listener != null)
			this.listener.errorEvent(err, desc);
	}

	public void fireResolveSchema(String transactionSet, String schemaSource)
	{
		if (this.listener != null)
			this.listener.messageEvent(transactionSet, schemaSource);
	}

	/**
	 * Document error callback with details.
	 */
	@Override
	public void reportErrorDetail(int errorId, String desc, int segmentIndex, String segmentTag, String eName, String eRef, String data, int tIndex,
			int span, int offset)
	{
		// The debug sink also receives the span and offset, which the listener's detail event has
		// no place for.
		if (this.debugListener != null)
			this.debugListener.reportErrorDetail(errorId, desc, segmentIndex, segmentTag, eName, eRef, data, tIndex, span, offset);

		if (this.listener != null)
			this.listener.errorDetailEvent(errorId, desc, segmentIndex, segmentTag, eName, eRef, data, tIndex);
	}

	/**
	 * Document interchange event received.
	 */
	public void fireInterchangeStart(String tag, String controlNumber, String extraData)
	{
		// Without a listener the event is dropped; each fire method below follows the same
		// pattern.
		if (this.listener != null)
			this.listener.interchangeEvent(tag, controlNumber, extraData);
	}

	public void fireGroupStart(String tag, String controlNumber, String extraData)
	{
		if (this.listener != null)
			this.listener.groupEndEvent(tag, controlNumber, extraData);
	}

	public void fireTransactionStart(String tag, String txSetName, String schemaId, String extraData)
	{
		if (this.listener != null)
			this.listener.groupEvent(tag, txSetName, schemaId, extraData);
	}

	public void fireSegmentStart(String segment)
	{
		if (this.listener != null)
			this.listener.segmentEvent(segment);
	}

	public void fireSegmentEnd()
	{
		if (this.listener != null)
			this.listener.endOfData();
	}

	public void fireTransactionEnd(String tag, String controlNumber, int count, String extraData)
	{
		if (this.listener != null)
			this.listener.elementEvent(tag, controlNumber, count, extraData);
	}

	public void fireGroupEnd(String tag, String controlNumber, int count, String extraData)
	{
		if (this.listener != null)
			this.listener.elementEndEvent(tag, controlNumber, count, extraData);
	}

	public void fireInterchangeEnd(String tag, String controlNumber, String extraData)
	{
		if (this.listener != null)
			this.listener.transactionEvent(tag, controlNumber, extraData);
	}

	public void fireElement(String tag, String elementName, String data, String extraData)
	{
		if (this.listener != null)
			this.listener.transactionEndEvent(tag, elementName, data, extraData);
	}
}
