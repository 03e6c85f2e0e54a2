package AltaVia;

import java.util.Vector;

/**
 * Base of the EDI parsers: the output mode and its format handler, the delimiters in use, the schemas
 * of the transaction sets, and the SchemaSource setting. A subclass takes
 * the document errors (reportErrorDetail).
 */
abstract class BaseParser extends FipsConfig
{
	private int outputMode;
	private FormatHandler formatHandler = new FormatHandler(0);
	private final Delimiters delimiters = new Delimiters();
	private final Vector<SchemaMap> schemas = new Vector<SchemaMap>();
	private String schemaSource = "";

	public BaseParser(Object context)
	{
		super(context);
	}

	/** Sets the output mode; mode 2 (XML) gets an XmlFormatHandler. */
	public void setMode(int mode)
	{
		this.outputMode = mode;
		this.formatHandler = mode == 2 ? new XmlFormatHandler() : new FormatHandler(mode);
	}

	public int getOutputMode()
	{
		return this.outputMode;
	}

	public FormatHandler getFormatHandler()
	{
		return this.formatHandler;
	}

	/** The delimiters in use. */
	public Delimiters getDelimiters()
	{
		return this.delimiters;
	}

	/** A copy of the delimiters in use, for a converter of segment text. */
	public Delimiters getSettings()
	{
		Delimiters copy = new Delimiters();
		copy.setElementDelimiter(this.delimiters.getElementDelimiter());
		copy.setSegmentDelimiter(this.delimiters.getSegmentDelimiter());
		copy.setComponentDelimiter(this.delimiters.getComponentDelimiter());
		copy.setReleaseChar(this.delimiters.getReleaseChar());
		return copy;
	}

	/** Adds a schema, whose transaction sets findSchema looks through. */
	public void addSchema(SchemaMap schema)
	{
		this.schemas.add(schema);
	}

	/** The transaction set of that name (such as 850) in the schemas added, or null. */
	protected SchemaTransactionSet findSchema(String name)
	{
		for (SchemaMap schema : this.schemas)
		{
			for (SchemaTransactionSet set : schema.transactionSets)
			{
				if (set.name.equals(name))
					return set;
			}
		}
		return null;
	}

	/** Where the schemas come from (the SchemaSource setting), as told to a listener that resolves a missing one. */
	protected String getSchemaSource()
	{
		return this.schemaSource;
	}

	/** The character a delimiter setting gives: its first, or 0 for an empty value. */
	protected char getCharValue(PropertyRequest entry)
	{
		String value = entry.getString();
		return value.length() == 0 ? 0 : value.charAt(0);
	}

	@Override
	protected String handleProperty(PropertyRequest entry)
	{
		if (entry.is("SchemaSource"))
		{
			if (entry.isQuery())
				return this.schemaSource;

			this.schemaSource = entry.getString();
		}
		else
		{
			return super.handleProperty(entry);
		}
		return "";
	}

	/** Reports an error in the document at the segment and element position given. */
	protected void raiseDocumentError(int errorId, String desc, int segmentIndex, String segmentTag, String eName, String eRef, String data,
			int tIndex, int span, int offset)
	{
		this.reportErrorDetail(errorId, desc, segmentIndex, segmentTag, eName, eRef, data, tIndex, span, offset);
	}

	public abstract void reportErrorDetail(int errorId, String desc, int segmentIndex, String segmentTag, String eName, String eRef,
			String data, int tIndex, int span, int offset);
}
