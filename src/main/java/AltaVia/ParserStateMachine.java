package AltaVia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The X12 tokenizer of X12Parser. It reads the delimiters of each ISA segment into the parser's
 * Delimiters (which a listener may change while the interchange is read), cuts the data into segments
 * and elements, and reports them to its EventSink: the ISA/GS/ST headers and their IEA/GE/SE trailers
 * as records, and any other segment as a start, one element event per element, and an end.
 */
class ParserStateMachine
{
	private final BaseParser parser;
	private EventSink sink;
	private FormatHandler formatHandler;
	private SchemaTransactionSet schema;

	private String isaDelimiter = "";
	private boolean allowShortIsa;
	private boolean crossFieldValidation;
	private boolean fieldDatatypeValidation;
	private boolean allowTrailingSeparator;

	private EdiRecord current;
	private int segmentIndex;
	/** Interchanges read, groups in the interchange, sets in the group, segments in the innermost envelope. */
	private final int[] counts = new int[4];

	public ParserStateMachine(BaseParser parser)
	{
		this.parser = parser;
		this.formatHandler = parser.getFormatHandler();
	}

	public void setEventSink(EventSink sink)
	{
		this.sink = sink;
	}

	public void setFormatHandler(FormatHandler formatHandler)
	{
		this.formatHandler = formatHandler;
	}

	/** The schema of the transaction set being read, or null: it names the elements of its segments. */
	public void setSchema(SchemaTransactionSet schema)
	{
		this.schema = schema;
	}

	public void reset()
	{
		this.current = null;
		this.schema = null;
		this.segmentIndex = 0;
		Arrays.fill(this.counts, 0);
	}

	/** The segment terminator to use instead of the one that follows ISA16; "" reads it from the ISA. */
	public String getIsaDelimiter()
	{
		return this.isaDelimiter;
	}

	public void setIsaDelimiter(String isaDelimiter)
	{
		this.isaDelimiter = isaDelimiter == null ? "" : isaDelimiter;
	}

	/** Whether an ISA segment whose fields are not padded to their fixed widths is read. */
	public boolean isAllowShortIsa()
	{
		return this.allowShortIsa;
	}

	public void setAllowShortIsa(boolean allowShortIsa)
	{
		this.allowShortIsa = allowShortIsa;
	}

	public boolean isCrossFieldValidationEnabled()
	{
		return this.crossFieldValidation;
	}

	public void setCrossFieldValidationEnabled(boolean enabled)
	{
		this.crossFieldValidation = enabled;
	}

	public boolean isFieldDatatypeValidationEnabled()
	{
		return this.fieldDatatypeValidation;
	}

	public void setFieldDatatypeValidationEnabled(boolean enabled)
	{
		this.fieldDatatypeValidation = enabled;
	}

	/** Whether a segment may end with an element separator (its empty trailing elements are dropped); otherwise it is a document error. */
	public boolean isAllowTrailingSeparator()
	{
		return this.allowTrailingSeparator;
	}

	public void setAllowTrailingSeparator(boolean allowTrailingSeparator)
	{
		this.allowTrailingSeparator = allowTrailingSeparator;
	}

	void setCurrentRecord(EdiRecord r)
	{
		this.current = r;
	}

	/** The text of the current segment. */
	public String getExtraData()
	{
		return this.current == null ? "" : this.current.getText();
	}

	/** Where the current segment is: interchange/group/set/segment, each counted from 1 within the one before. */
	public String getSegmentIndexPath()
	{
		return this.current == null ? "" : this.current.getIndexPath();
	}

	/** Reads X12 data: one interchange or more, each from its ISA to its IEA. */
	public void parse(String data)
	{
		boolean open = false;
		for (int pos = skipLineBreaks(data, 0); pos < data.length(); )
		{
			if (data.startsWith("ISA", pos))
				this.readIsa(data, pos);
			else if (!open)
				throw new ProtocolException(1001, "An ISA segment was expected at offset " + pos + ".");

			Delimiters d = this.parser.getDelimiters();
			int end = findEnd(data, pos, d);
			String text = data.substring(pos, end);
			int cut = text.indexOf(d.getElementDelimiter());
			String tag = cut < 0 ? text : text.substring(0, cut);

			this.segmentIndex++;
			int level = tag.equals("ISA") ? 1 : tag.equals("GS") ? 2 : tag.equals("ST") ? 3 : 4;
			if (level < 4)
			{
				this.counts[level - 1]++;
				Arrays.fill(this.counts, level, 4, 0);
			}
			this.counts[3]++;
			String path = this.counts[0] + "/" + this.counts[1] + "/" + this.counts[2] + "/" + this.counts[3];

			List<EdiElement> elements = this.readElements(tag, text, pos, d);
			EdiRecord r = new EdiRecord(this, tag, this.segmentIndex, path, text, end, elements);
			r.activate();
			this.checkTrailingSeparator(r, elements);

			if (tag.equals("ISA"))
			{
				open = true;
				this.sink.onInterchangeStart(r);
			}
			else if (tag.equals("GS"))
				this.sink.onGroupStart(r);
			else if (tag.equals("ST"))
			{
				this.sink.selectSchema(this.formatHandler, this.formatHandler.getTransactionSetName(r));
				this.sink.onTransactionStart(r);
			}
			else if (tag.equals("SE"))
			{
				this.sink.onTransactionEnd(r);
				this.schema = null;
			}
			else if (tag.equals("GE"))
				this.sink.onGroupEnd(r);
			else if (tag.equals("IEA"))
			{
				open = false;
				this.sink.onInterchangeEnd(r);
			}
			else
			{
				this.sink.onSegmentStart(tag);
				for (EdiElement e : elements)
					this.sink.onElement(new EdiRecord(this, tag, this.segmentIndex, path, text, end, List.of(e)));
				this.sink.onSegmentEnd();
			}
			pos = skipLineBreaks(data, end + 1);
		}
	}

	/** Takes the delimiters from the ISA at pos: the element delimiter follows "ISA", the component delimiter is ISA16, and the segment terminator follows it. */
	private void readIsa(String data, int pos)
	{
		char element = data.length() > pos + 3 ? data.charAt(pos + 3) : 0;
		int last = pos + 3;
		for (int n = 1; n < 16 && last >= 0; n++)
			last = data.indexOf(element, last + 1);

		if (last < 0 || last + 2 >= data.length())
			throw new ProtocolException(1002, "The ISA segment is incomplete.");
		if (!this.allowShortIsa && last != pos + 103)
			throw new ProtocolException(1003, "The ISA segment is not 106 characters long (set AllowShortISA to read it).");

		Delimiters d = this.parser.getDelimiters();
		d.setElementDelimiter(element);
		d.setComponentDelimiter(data.charAt(last + 1));
		d.setSegmentDelimiter(this.isaDelimiter.length() > 0 ? this.isaDelimiter.charAt(0) : data.charAt(last + 2));
	}

	/** The elements that follow the tag in the segment text, which starts at offset in the data. */
	private List<EdiElement> readElements(String tag, String text, int offset, Delimiters d)
	{
		List<EdiElement> elements = new ArrayList<EdiElement>();
		char release = d.getReleaseChar();
		int start = text.indexOf(d.getElementDelimiter()) + 1;
		StringBuilder value = new StringBuilder();
		for (int i = start; start > 0 && i <= text.length(); i++)
		{
			char c = i < text.length() ? text.charAt(i) : d.getElementDelimiter();
			if (i < text.length() && release != 0 && c == release && i + 1 < text.length())
				value.append(text.charAt(++i));
			else if (i < text.length() && c != d.getElementDelimiter())
				value.append(c);
			else
			{
				String name = this.elementName(tag, elements.size() + 1);
				elements.add(new EdiElement(name, text.substring(start, i), this.formatHandler.toValue(value.toString()), offset + start));
				value.setLength(0);
				start = i + 1;
			}
		}
		return elements;
	}

	/** The name the schema gives the element at pos (from 1) of the segment, else the tag and position, as BEG03. */
	private String elementName(String tag, int pos)
	{
		SchemaSegment segment = this.schema == null ? null : this.schema.schema.segments.get(tag);
		if (segment != null && pos <= segment.elements.size())
			return segment.elements.get(pos - 1).name;
		return EdiElement.nameOf(tag, pos);
	}

	private void checkTrailingSeparator(EdiRecord r, List<EdiElement> elements)
	{
		if (elements.isEmpty() || elements.get(elements.size() - 1).getText().length() > 0)
			return;

		if (!this.allowTrailingSeparator)
		{
			EdiElement last = elements.get(elements.size() - 1);
			this.parser.raiseDocumentError(11, "Segment " + r.getTag() + " ends with an element separator.", r.getIndex(), r.getTag(),
					last.getName(), "", "", elements.size(), 0, last.getOffset());
			return;
		}
		while (!elements.isEmpty() && elements.get(elements.size() - 1).getText().length() == 0)
			elements.remove(elements.size() - 1);
	}

	/** The index of the segment terminator from pos (a released one does not count), or the length of the data. */
	private static int findEnd(String data, int pos, Delimiters d)
	{
		for (int i = pos; i < data.length(); i++)
		{
			char c = data.charAt(i);
			if (d.getReleaseChar() != 0 && c == d.getReleaseChar())
				i++;
			else if (c == d.getSegmentDelimiter())
				return i;
		}
		return data.length();
	}

	private static int skipLineBreaks(String data, int pos)
	{
		while (pos < data.length() && (data.charAt(pos) == '\r' || data.charAt(pos) == '\n'))
			pos++;
		return pos;
	}
}
